package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.util.astro.Location2;

import j.a0.d.t;

import l.b.b;
import l.b.d;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Device summary whose capabilities block is derived from the flags and the location.
 */
public final class EcoButlerInfo {
  
  private final int protocolVersion;
  
  private final String ecoButlerId;
  
  private final String ecoButlerName;
  
  private final String ecoButlerVersion;
  
  private final List<ProfileInfo> profileInfos;
  
  private final List<RecipientInfo> notificationRecipientInfos;
  
  private final int currentRules;
  
  private final int maxRules;
  
  private final Location2 location;
  
  private final boolean internet;
  
  private final boolean email;
  
  private final boolean solarConditions;
  
  private final boolean firebaseNotifications;
  
  private final boolean hasLocation;
  
  public EcoButlerInfo(String id, String name, int protocolVersion, long timestamp, String ecoButlerVersion, List<ProfileInfo> profileInfos, List<RecipientInfo> notificationRecipientInfos, int currentRules, int maxRules, Location2 location, boolean internet, boolean email, boolean solarConditions, boolean firebaseNotifications) {
    this.ecoButlerId=(id);
    this.ecoButlerName=(name);
    this.protocolVersion=(protocolVersion);
    this.ecoButlerVersion=(ecoButlerVersion);
    this.profileInfos=(profileInfos);
    this.notificationRecipientInfos=(notificationRecipientInfos);
    this.currentRules=(currentRules);
    this.maxRules=(maxRules);
    this.location=(location);
    this.internet=(internet);
    this.email=(email);
    this.solarConditions=(solarConditions);
    this.firebaseNotifications=(firebaseNotifications);
    // Derived once here. A null location reports the location capability as false.
    this.hasLocation=(this.location != null);
  }
  
  public final d toJson() {
    d json = new d();
    // The JSON key strings differ from the field names. Renaming a field leaves the keys as they
    // are.
    json.B("ecoPilotId", this.ecoButlerId);
    json.B("name", this.ecoButlerName);
    json.z("protocolVersion", this.protocolVersion);
    json.B("ecoPilotVersion", this.ecoButlerVersion);
    json.z("currentRules", this.currentRules);
    json.z("maxRules", this.maxRules);
    b profileObjects = new b();
    for (ProfileInfo profile : this.profileInfos) {
      profileObjects.n(profile.toJson());
    }
    json.B("profiles", profileObjects);
    b recipientObjects = new b();
    for (RecipientInfo recipient : this.notificationRecipientInfos) {
      recipientObjects.n(recipient.toJson());
    }
    json.B("notificationRecipients", recipientObjects);
    Location2 location2 = this.location;
    // With no location the location object is left out entirely, while capabilities still report
    // it as false.
    if (location2 != null) {
      d locationObject = new d();
      locationObject.y("latitude", location2.getLatitude());
      locationObject.y("longitude", location2.getLongitude());
      json.B("location", locationObject);
    } 
    d capabilities = new d();
    capabilities.C("location", this.hasLocation);
    capabilities.C("internet", this.internet);
    capabilities.C("email", this.email);
    capabilities.C("solarConditions", this.solarConditions);
    capabilities.C("firebaseNotifications", this.firebaseNotifications);
    json.B("capabilities", capabilities);
    return json;
  }
  
  public String toString() {
    StringBuilder result = new StringBuilder();
    t stringSolver = t.a;
    // The text ends with "Profiles: ", and each profile follows with a trailing newline. With no
    // profiles nothing follows it. The location appears through its own toString, or as "null".
    String string2 = String.format(Locale.ENGLISH, "EcoButler name: %s\nId: %s\nProtocol version: %s\nLocation: %s\nProfiles: ", Arrays.copyOf(new Object[]{this.ecoButlerName, this.ecoButlerId, Integer.valueOf(this.protocolVersion), this.location}, 4));
    result.append(string2);
    for (ProfileInfo profile : this.profileInfos) {
      result.append(profile.toString());
      result.append("\n");
    }
    String format = result.toString();
    return format;
  }
}
