/*
 * Supplies the current Locale, which LocalizedString asks for on every getLocalized call.
 */
package app.profile.model;

import java.util.Locale;

public interface LocaleProvider {
  public Locale getLocale();
}
