package com.dalrovia.droidcontrol.schedule;

import app.profile.model.Language;
import app.profile.model.LocalizedString;

import j.a0.d.t;

import l.b.d;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Profiles built by this constructor always have active set to true; no code here ever sets it to
 * false.
 */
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
  
  public final d toJson() {
    d json = new d();
    d labelObject = new d();
    for (Map.Entry<Language, String> entry : this.label) {
      Language language = entry.getKey();
      String languageText = entry.getValue();
      labelObject.B(language.getCode(), languageText);
    }
    json.B("label", labelObject);
    json.B("profileId", this.profileId);
    json.z("revision", this.revision);
    json.C("active", this.active);
    return json;
  }
  
  public String toString() {
    t stringSolver = t.a;
    // Locale.ENGLISH keeps the digits and the boolean text the same on every device. The label
    // shows as its default value only, not each language.
    String string = String.format(Locale.ENGLISH, "%s\nId: %s\nRevision: %d\nActive: %b", Arrays.copyOf(new Object[]{this.label.getDefaultValue(), this.profileId, Integer.valueOf(this.revision), Boolean.valueOf(this.active)}, 4));
    return string;
  }
}
