/*
 * Supplies the platform default locale through a single lazily created instance; getInstance is
 * synchronized, so concurrent first calls share one object.
 */
package app.profile.model;

import java.util.Locale;

public class SystemLocale implements LocaleProvider{
  private static SystemLocale instance;

  private SystemLocale() {}

  public static synchronized SystemLocale getInstance() {
    if (instance == null) {
      instance = new SystemLocale();
    }
    return instance;
  }

  @Override public Locale getLocale() {
    return Locale.getDefault();
  }
}
