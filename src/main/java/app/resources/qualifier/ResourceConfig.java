/*
 * Represents a parsed resource spec: a base name followed by dash-separated qualifiers, stored at
 * most one per type. Parsing walks the spec right to left, so qualifiers must appear in the
 * declaration order of the types, and buildString writes them back in that same order, giving one
 * canonical text per config. Equality and hash cover the name and the qualifier map, which lets
 * configs serve as set members in the resolver.
 */
package app.resources.qualifier;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceConfig {  
  private final String name;
  private final Map<QualifierType, Qualifier<?>> qualifiers;
  
  /**
   * Both fields are filled lazily; a computed hash of zero is simply recomputed on each call.
   */
  private transient String asString;
  private transient int cachedHash = 0;
  
  private String buildString() {
    final StringBuilder str = new StringBuilder(name);
    
    for(QualifierType type : QualifierType.values()) {
      Qualifier<?> q = qualifiers.get(type);
      
      if(q != null) {
        str.append('-');
        str.append(q.getName());
      }
    }
    
    return str.toString();
  }
  
  private static final class ConfigParser {
    /**
     * Types from last to first, matching the right-to-left walk over the segments.
     */
    private static final List<QualifierType> reversedTypes;
    
    static {
      reversedTypes = new ArrayList<>(Arrays.asList(QualifierType.values()));
      Collections.reverse(reversedTypes);
    }
    
    private static ResourceConfig parse(String spec) throws ParseException {
      // extract qualifiers from raw spec by type
      final Iterator<QualifierType> types = reversedTypes.iterator();
      final HashMap<QualifierType, Qualifier<?>> qm = new HashMap<>();
      
      int pos = 0, end = spec.length();
      
      segments:
      while(true) {
        int dash = spec.lastIndexOf('-', end - 1);
        if(dash == -1) {
          // then, the remaining spec _should_ be the name.
          final String name = spec.substring(0, end);
          
          return new ResourceConfig(name, qm);
        }
        
        if(dash == 0) {
          // then, the dash is the start of the spec, which indicates an
          // empty name.
          throw new ParseException(spec, 0);
        }
        
        pos = dash + 1;
        
        String val = spec
            .substring(pos, end);
        
        // ID is tried last and accepts any text, so this loop only runs out once ID is already
        // taken; for "a-x-y" where neither x nor y parses as another type, y becomes the ID and x
        // then fails with offset 2.
        while(types.hasNext()) {
          QualifierType type = types.next();
          Qualifier<?> qualifier = type.parse(val);
          
          if(qualifier != null) {
            qm.put(type, qualifier);
            // Later segments are taken only from the text left of this dash.
            end = dash; // shrink the range
            continue segments;
          }
        }
        
        // if we run out of types without a match,
        // then the spec is invalid.
        throw new ParseException(spec, pos);
      }
    }
  }
  
  public static ResourceConfig parse(String spec) throws ParseException {
    return ConfigParser.parse(spec);
  }
  
  public boolean hasQualifier(QualifierType type) {
    return qualifiers.containsKey(type);
  }
  
  public Qualifier<?> getQualifier(QualifierType type) {
    return qualifiers.get(type);
  }
  
  public String getName() {
    return name;
  }
  
  public String asString() {
    if(asString == null) {
      asString = buildString();
    }
    
    return asString;
  }
  
  @Override
  public boolean equals(Object other) {
    if(!(other instanceof ResourceConfig))
      return false;
    
    final ResourceConfig rspec = (ResourceConfig)other;
    return this.name.equals(rspec.name)
      && this.qualifiers.equals(rspec.qualifiers);
  }
  
  @Override
  public int hashCode() {
    if(cachedHash == 0) {
      cachedHash = (name.hashCode() * 9901)
        + (qualifiers.hashCode());
    }
    
    return cachedHash;
  }
  
  @Override
  public String toString() {
    final StringBuilder str = new StringBuilder();
    str.append("{name=");
    str.append(name);
    
    for(QualifierType type : QualifierType.values()) {
      Qualifier<?> q = qualifiers.get(type);
      
      if(q != null) {
        str.append(", ");
        str.append(q.getType());
        str.append('=');
        str.append(q.getValue());
      }
    }
    
    str.append('}');
    
    return str.toString();
  }
  
  private ResourceConfig(String name, Map<QualifierType, Qualifier<?>> qualifiers) {
    this.name = name;
    // A null map becomes an empty one, so lookups need no null check; parse hands over its own
    // map, which it keeps no other reference to.
    this.qualifiers = qualifiers != null ? qualifiers : Collections.emptyMap();
  }
}
