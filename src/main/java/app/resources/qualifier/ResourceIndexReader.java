/*
 * Collects raw index lines of the form spec/key, from a UTF-8 stream or added one at a time, and
 * turns them into a ResourceResolver on build. Only specs whose base name is in the reserved set
 * and that parse cleanly are indexed; other lines are skipped without error.
 */
package app.resources.qualifier;

import app.profile.model.ReservedNames;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceIndexReader {
  private static String baseName(String in) {
    final int dash = in.indexOf('-');
    
    // "layout-land" gives "layout"; text without a dash is returned whole.
    return (dash != -1) ? in.substring(0, dash) : in;
  }
  
  private ResourceConfig parseCached(String string, HashMap<String, ResourceConfig> cm) {
    ResourceConfig rspec = cm.get(string);
    
    if(rspec == null) {
      try {
        rspec = ResourceConfig.parse(string);
        
        // Only successful parses are cached, so a bad spec is parsed again each time it appears.
        cm.put(string, rspec);
      } catch(ParseException ex) {
        return null;
      }
    }
    
    return rspec;
  }
  
  private final ArrayList<String> lines = new ArrayList<>();
  
  public static ResourceIndexReader read(InputStream in) throws UnsupportedEncodingException {
    try {
      final ResourceIndexReader idx = new ResourceIndexReader();
      
      final BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      try {
        String line;
        
        while((line = br.readLine()) != null) {
          idx.lines.add(line);
        }
      } finally {
        // Closing the reader also closes the given stream.
        br.close();
      }
      
      return idx;
    } catch(Throwable ex) {
      // Any failure, IOException included, leaves unwrapped; the throw only lets the method end
      // without a return, since sneakyThrow never returns.
      throw sneakyThrow(ex);
    }
  }
  
  // rethrows checked exceptions such as IOException without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  public void add(String spec, String key) {
    lines.add(spec + '/' + key);
  }
  
  public ResourceResolver build() {
    final ResourceResolver index = new ResourceResolver();
    final HashMap<String, ResourceConfig> cm = new HashMap<>();
    
    for(String line : lines) {
      // The first slash splits spec from key, so a key may itself contain slashes.
      final int slash = line.indexOf('/');
      if(slash == -1)
        continue;
      
      final String spec = line.substring(0, slash),
        key = line.substring(slash + 1);
      
      final String baseName = baseName(spec);
      
      if(!ReservedNames.RESERVED_NAMES.contains(baseName))
        continue;
      
      final ResourceConfig rspec = parseCached(
        spec,
        cm);
      
      if(rspec == null) {
        continue;
      }
      
      index.add(key, rspec);
    }
    
    return index;
  }
}
