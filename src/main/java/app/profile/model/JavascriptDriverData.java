package app.profile.model;

import app.control.util.LabelJson;
import l.b.c;
import l.b.d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptDriverData extends Endpoint {

  private static final Logger logger = LoggerFactory.getLogger("JSDriverData");

  private final String name;
  private final LocalizedString displayName;
  private final String version;
  private LocalizedString description;
  private LocalizedString category;

  /**
   * Labels are read for the given language. The version is stored only to be written back out by
   * toJson.
   */
  public JavascriptDriverData(d json, Language language) {
    this.name = json.i("name");
    this.displayName = LabelJson.loadLabel(json, "displayname", language);
    this.version = json.i("version");
    this.description = LabelJson.loadLabel(json, "description", language);
    this.category = LabelJson.loadLabel(json, "category", language);
  }

  /**
   * Writes the same keys the constructor reads.
   */
  private d toJson() throws c {
    d json = new d();
    json.B("name", name);
    json.B("displayname", LabelJson.toJson(displayName));
    json.B("version", version);
    json.B("description", LabelJson.toJson(description));
    json.B("category", LabelJson.toJson(category));
    return json;
  }

  @Override
  public String toString() {
    // If serialization fails, the error is logged and the superclass's string is returned instead.
    try {
      return toJson().toString();
    } catch (c e) {
      logger.error("Error serializing JavascriptDriverData", e);
    }
    return super.toString();
  }
}
