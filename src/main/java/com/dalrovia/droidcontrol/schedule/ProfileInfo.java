/*
 * Describes one profile by its localized label, id and revision, and serializes it to JSON or a
 * short text block. The active flag is always true because the only constructor sets it.
 */
package com.dalrovia.droidcontrol.schedule;

import app.profile.model.Language;
import app.profile.model.LocalizedString;

import kotlin.jvm.internal.StringCompanionObject;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public final class ProfileInfo {
  private final LocalizedString label;
  private final String profileId;
  private final int revision;
  private final boolean active;
  public ProfileInfo(LocalizedString label, String id, int revision) {
    this.label = label;
    this.profileId = id;
    this.revision = revision;
    this.active = true;
  }
  
  public final JSONObject toJson() {
    JSONObject json = new JSONObject();
    JSONObject labelObject = new JSONObject();
    // The label is read as language-to-text entries keyed by language code, so if two languages
    // share a code only the later text survives.
    for (Map.Entry<Language, String> entry : this.label) {
      Language language = entry.getKey();
      String languageText = entry.getValue();
      labelObject.put(language.getCode(), languageText);
    }
    json.put("label", labelObject);
    json.put("profileId", this.profileId);
    json.put("revision", this.revision);
    json.put("active", this.active);
    return json;
  }
  
  public String toString() {
    StringCompanionObject stringSolver = StringCompanionObject.INSTANCE;
    // Shows only the label's default value, not every language.
    String string = String.format(Locale.ENGLISH, "%s\nId: %s\nRevision: %d\nActive: %b", Arrays.copyOf(new Object[]{this.label.getDefaultValue(), this.profileId, Integer.valueOf(this.revision), Boolean.valueOf(this.active)}, 4));
    return string;
  }
}
