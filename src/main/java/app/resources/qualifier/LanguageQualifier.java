/*
 * Wraps languages as qualifiers named by their code, one cached instance per language, and parses
 * codes through the language model.
 */
package app.resources.qualifier;

import app.profile.model.Language;

import java.util.HashMap;

public class LanguageQualifier extends Qualifier<Language> {
  private static final HashMap<Language, LanguageQualifier> cache = new HashMap<>();
  
  private LanguageQualifier(Language language) {
    super(QualifierType.LANGUAGE, language.getCode(), language);
  }
  
  public static LanguageQualifier forLanguage(Language language) {
    LanguageQualifier q = cache.get(language);
    
    if(q == null) {
      cache.put(language, q = new LanguageQualifier(language));
    }
    
    return q;
  }
  
  public static LanguageQualifier fromString(String name) {
    final Language language = Language.fromCode(name);
    // An unknown code yields null, letting the spec parser try the next qualifier type.
    if(language == null)
      return null;
    
    return forLanguage(language);
  }
}
