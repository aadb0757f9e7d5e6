/*
 * Resolves the UI locale from the cached app settings: a missing language or the value "auto"
 * gives the platform default locale, and any other value is taken as a language code for a new
 * Locale.
 */
package app.profile.model;

import app.profile.AppSettings;
import java.util.Locale;

public final class ConfiguredLocaleProvider implements LocaleProvider {
  public static final ConfiguredLocaleProvider INSTANCE = new ConfiguredLocaleProvider();

  private ConfiguredLocaleProvider() {
  }

  @Override
  public Locale getLocale() {
    Locale locale;
    String s;
    AppSettings.SettingsReader companion = AppSettings.CACHED;
    s = companion.getLanguage();
    if (s == null) {
      locale = Locale.getDefault();
    }
    else {
      switch (s.hashCode()) {
        // 3005871 is "auto".hashCode()
        case 3005871:
          // A matching hash is not enough on its own, since other strings can share it, so the
          // text is compared as well.
          if (s.equals("auto")) {
            locale = Locale.getDefault();
          }
          else {
            String language = companion.getLanguage();
            locale = new Locale(language);
          }
          break;
        default:
          String language = companion.getLanguage();
          locale = new Locale(language);
          break;
      }
    }
    return locale;
  }
}
