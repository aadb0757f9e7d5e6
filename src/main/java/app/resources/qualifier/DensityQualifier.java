/*
 * Turns display densities into qualifiers named by the lowercase constant name, keeping one shared
 * instance per density in a lazily filled cache and parsing segments back without regard to case.
 */
package app.resources.qualifier;

import app.profile.model.DisplayDensity;

import java.util.HashMap;

public class DensityQualifier extends Qualifier<DisplayDensity> {
  private static final HashMap<DisplayDensity, DensityQualifier> cache = new HashMap<>();
  
  private DensityQualifier(DisplayDensity density) {
    super(QualifierType.DISPLAY_DENSITY, density.name()
      .toLowerCase(), density);
  }
  
  public static DensityQualifier forDensity(DisplayDensity density) {
    DensityQualifier q = cache.get(density);
    
    if(q == null) {
      cache.put(density, q = new DensityQualifier(density));
    }
    
    return q;
  }
  
  public static DensityQualifier fromString(String value) {
    // Upper-casing undoes the lowercase naming; an unknown value makes valueOf throw, which
    // becomes null so the spec parser moves on.
    value = value.toUpperCase();
    
    try {
      return forDensity(DisplayDensity.valueOf(value));
    } catch(IllegalArgumentException ex) {
      return null;
    }
  }
}
