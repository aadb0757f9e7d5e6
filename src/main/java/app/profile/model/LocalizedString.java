/*
 * Text stored per Language, with one key language as the default, and resolved for the current
 * locale through a LocaleProvider. Equality, hashing and iteration cover all translations, while
 * ordering, toString and getDefaultValue use only the key language. Every constructor requires a
 * non-null key and value, and put rejects nulls, so the key entry is always present. The last
 * resolved locale and its text are cached.
 */
package app.profile.model;

import com.dalrovia.droidcontrol.config.control.LabelLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class LocalizedString implements Iterable<Map.Entry<Language, String>>, Comparable<LocalizedString> {
  /**
   * Cache used by getLocalized: the locale it last resolved and the text that lookup produced.
   */
  private transient Locale cachedLocale;
  private transient String cachedValue;

  private final HashMap<Language, String> values = new HashMap<Language, String>();
  private final Language key;
  private LabelLayout config;

  private final LocaleProvider localeProvider;

  public LocalizedString(Language language, String value) {
    this(language, value, (LabelLayout) null);
  }

  private LocaleProvider getLocaleProvider() {
    return localeProvider;
  }

  @Override
  public int compareTo(LocalizedString other) {
    // Orders case-insensitively by the default texts only, so compareTo can return 0 for two
    // objects that equals calls different.
    return values.get(key).compareToIgnoreCase(other.values.get(other.key));
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof LocalizedString))
      return false;
    LocalizedString that = (LocalizedString) other;
    return values.equals(that.values);
  }

  public Language getKey() {
    return key;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  public String getDefaultValue() {
    return values.get(key);
  }

  public boolean isEmpty() {
    // True only when the sole entry is an empty default; an empty default plus any other
    // translation is not empty.
    return values.size() == 1 && values.get(key).equals("");
  }

  @Override
  public Iterator<Map.Entry<Language, String>> iterator() {
    return values.entrySet().iterator();
  }

  public LabelLayout getConfig() {
    return config;
  }

  public String getLocalized() {
    Locale currentLocale = getLocaleProvider().getLocale();
    // Locales are compared by identity, so only a different Locale object triggers a new lookup.
    // Values put after a lookup are not picked up until the locale object changes.
    if (currentLocale != cachedLocale) {
      Language currentLanguage = Language.fromCode(currentLocale.getLanguage());
      // A language code with no matching Language uses the key language. A known language with no
      // translation falls back to the default just below.
      if (currentLanguage == null)
        currentLanguage = key;
      cachedValue = values.get(currentLanguage);
      if (cachedValue == null)
        cachedValue = values.get(key);
      cachedLocale = currentLocale;
    }
    return cachedValue;
  }

  public void setConfig(LabelLayout config) {
    this.config = config;
  }

  public void put(Language language, String value) {
    if (language == null)
      throw new IllegalArgumentException();
    if (value == null)
      throw new IllegalArgumentException();
    values.put(language, value);
  }

  @Override
  public String toString() {
    return values.get(key);
  }

  private LocalizedString(Language key, String value, LabelLayout config) {
    this(key, value, config, SystemLocale.getInstance());
  }

  public LocalizedString(Language key, String value, LocaleProvider localeProvider) {
    this(key, value, null, localeProvider);
  }

  private LocalizedString(Language key, String value, LabelLayout config, LocaleProvider localeProvider) {
    if (key == null || value == null)
      throw new IllegalArgumentException();
    this.key = key;
    this.values.put(key, value);
    this.config = config;
    this.localeProvider = localeProvider;
  }

  public LocalizedString(LocalizedString s) {
    this.key = s.key;
    this.values.putAll(s.values);
    this.config = s.getConfig();
    this.localeProvider = s.getLocaleProvider();
  }
}
