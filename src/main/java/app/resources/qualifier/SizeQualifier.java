/*
 * Mirrors the density qualifier for screen types: one cached instance per constant, named by its
 * lowercase name and parsed back case-insensitively.
 */
package app.resources.qualifier;

import app.profile.model.ScreenType;

import java.util.HashMap;

public class SizeQualifier extends Qualifier<ScreenType> {
  private static final HashMap<ScreenType, SizeQualifier> cache = new HashMap<>();
  
  private SizeQualifier(ScreenType size) {
    super(QualifierType.DISPLAY_SIZE, size.name().toLowerCase(), size);
  }
  
  public static SizeQualifier forSize(ScreenType size) {
    SizeQualifier q = cache.get(size);
    
    if(q == null) {
      cache.put(size, q = new SizeQualifier(size));
    }
    
    return q;
  }
  
  public static SizeQualifier fromString(String value) {
    value = value.toUpperCase();
    
    try {
      return forSize(ScreenType.valueOf(value));
    } catch(IllegalArgumentException ex) {
      // Text that is no ScreenType constant gives null rather than an exception.
      return null;
    }
  }
}
