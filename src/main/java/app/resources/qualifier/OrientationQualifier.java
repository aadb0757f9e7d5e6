/*
 * Exposes just two orientation qualifiers, portrait as "port" and landscape as "land", and parses
 * a segment by exact, case-sensitive comparison with those names.
 */
package app.resources.qualifier;

import app.profile.model.Orientation;

public class OrientationQualifier extends Qualifier<Orientation> {
  public static final OrientationQualifier portrait = new OrientationQualifier("port", Orientation.PORTRAIT);
  public static final OrientationQualifier landscape = new OrientationQualifier("land", Orientation.LANDSCAPE);
  
  private OrientationQualifier(String name, Orientation orientation) {
    super(QualifierType.DISPLAY_ORIENTATION, name, orientation);
  }
  
  public static OrientationQualifier fromName(String name) {
    if(name.equals(portrait.getName()))
      return portrait;
    if(name.equals(landscape.getName()))
      return landscape;
    
    // Any other text, including other casing such as "Port", is rejected with null.
    return null;
  }
}
