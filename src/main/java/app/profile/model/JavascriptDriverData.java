/*
 * Driver metadata read from a JSON object. The name and version are plain strings, while the
 * display name, description and category are labels loaded for the given language through
 * LabelJson. toString writes the same five fields back out as JSON.
 */
package app.profile.model;

import app.control.util.LabelJson;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptDriverData extends Endpoint {

  private static final Logger logger = LoggerFactory.getLogger("JSDriverData");

  private final String name;
  private final LocalizedString displayName;
  private final String version;
  private LocalizedString description;
  private LocalizedString category;

  public JavascriptDriverData(JSONObject json, Language language) {
    // org.json's getString throws JSONException when a key is absent, so construction fails if the
    // driver JSON lacks a name or version.
    this.name = json.getString("name");
    this.displayName = LabelJson.loadLabel(json, "displayname", language);
    this.version = json.getString("version");
    this.description = LabelJson.loadLabel(json, "description", language);
    this.category = LabelJson.loadLabel(json, "category", language);
  }

  private JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("displayname", LabelJson.toJson(displayName));
    json.put("version", version);
    json.put("description", LabelJson.toJson(description));
    json.put("category", LabelJson.toJson(category));
    return json;
  }

  @Override
  public String toString() {
    try {
      return toJson().toString();
    } catch (JSONException e) {
      logger.error("Error serializing JavascriptDriverData", e);
    }
    // Reached only when serialization threw; after logging, it falls back to the superclass text.
    return super.toString();
  }
}
