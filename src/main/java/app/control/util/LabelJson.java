/*
 * Converts localized labels to and from JSON objects that map language codes to text. Parsing goes
 * through buildLabel, which requires every key to be a known language code and the requested
 * default language to be present. loadLabel adds two fallbacks to this: it first retries with
 * English as the default, then accepts a plain string value as an English label.
 */
package app.control.util;

import app.profile.model.LocaleProvider;
import app.profile.model.Language;
import app.profile.model.LocalizedString;
import app.profile.model.SystemLocale;
import app.profile.parser.FormulaException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelJson {

    private static final Logger logger = LoggerFactory.getLogger("JSONUtil");

    private static final LocaleProvider defaultOptions = SystemLocale.getInstance();

    public static JSONObject toJson(LocalizedString l) {
        if (l == null) {
            return null;
        } else {
            {
                // Sort order of languages by alphabetical code
                TreeMap<String, String> temporary = new TreeMap<>();
                // Copied into a TreeMap keyed by language code, so the entries are put in code
                // order.
                for (Map.Entry<Language, String> value : l) {
                    temporary.put(value.getKey().getCode(), value.getValue());
                }

                JSONObject result = new JSONObject();
                for (Map.Entry<String, String> entry : temporary.entrySet()) {
                    result.put(entry.getKey(), entry.getValue());
                }
                return result;
            }
        }
    }

    public static LocalizedString loadLabel(JSONObject in, String base_name, Language default_language) {
        LocalizedString ls;

        try {
            ls = parseLabel(in, base_name, default_language, defaultOptions);
        } catch (Exception e) {
            // Retry once with English. That call returns directly, so its own plain-string
            // fallback applies instead of this one. An object holding only an English entry fails
            // for any other default and succeeds on this retry.
            if (default_language != Language.ENGLISH) {
                return loadLabel(in, base_name, Language.ENGLISH);
            } else {
                ls = null;
            }
        }

        // optString yields an empty string for a missing key, so only a non-empty value under
        // base_name triggers this fallback.
        if ((ls == null || ls.isEmpty()) && in.optString(base_name) != null && !in.optString(base_name).isEmpty()) {
            // fall back to a plain (untranslated) string value as English
            ls = new LocalizedString(Language.ENGLISH, in.optString(base_name));
        }

        return ls;
    }


    private static LocalizedString buildLabel(JSONObject value, Language language, LocaleProvider options) throws FormulaException {
        LocalizedString ls;
        // create translated string
        ls = new LocalizedString(language, "", options);
        if (value == null)
            return ls;

        boolean default_language_found = false;

        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String lang_code = keys.next();
            Language l = Language.fromCode(lang_code);
            // One unknown code rejects the whole label, which makes loadLabel fall back.
            if (l == null) {
                throw new FormulaException("no such language: " + lang_code);
            }

            final String lang_value = value.getString(lang_code);

            if (l == language) {
                default_language_found = true;
            }

            ls.put(l, lang_value);
        }
        // The translations are kept only if the requested language is among them.
        if (!default_language_found) {
            throw new FormulaException("invalid label (missing default language): " + value);
        }
        return ls;
    }


    public static LocalizedString parseLabel(JSONObject root, String base_name, Language language, LocaleProvider options) throws FormulaException {
        // A missing key or a non-object value gives null here, and so an empty-text label for the
        // requested language rather than an error.
        final JSONObject object = root.optJSONObject(base_name);
        return buildLabel(object, language, options);
    }


    public static LocalizedString parseLabelGroup(JSONObject root, String base_name, Language language, LocaleProvider options) throws FormulaException {
        // Unlike parseLabel, a missing key or a non-object value throws a JSONException here
        // instead of producing an empty label.
        final JSONObject object = root.getJSONObject(base_name);
        return buildLabel(object, language, options);
    }
}
