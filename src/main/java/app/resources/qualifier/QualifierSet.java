package app.resources.qualifier;

import app.profile.model.DisplayDensity;
import app.profile.model.Language;
import app.profile.model.Orientation;
import app.profile.model.ScreenType;

/**
 * Holds the language, screen size, orientation and density that resources
 * are resolved against.
 */
public class QualifierSet {
  
  public Language language;
  public ScreenType screenSize;
  public Orientation orientation;
  /**
   * Density; selectBest looks for an exact match first, then falls back to the highest density
   * available.
   */
  public DisplayDensity config;
}
