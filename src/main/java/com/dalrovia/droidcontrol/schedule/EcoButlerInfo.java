/*
 * Holds a fixed description of one EcoButler device and renders it as a JSON object or as a
 * readable text summary. The description covers its identity, protocol and software versions,
 * profiles, notification recipients, rule counts, an optional location and capability flags.
 * toJson hands each profile and recipient to its own toJson, so the nested output is defined by
 * ProfileInfo and the RecipientInfo subclasses. A null location leaves out the location object and
 * also turns off the location capability flag.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.util.astro.Location2;

import kotlin.jvm.internal.StringCompanionObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
  
  /**
   * Set once in the constructor from location != null, so it always matches whether a location was
   * supplied.
   */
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
    this.hasLocation=(this.location != null);
  }
  
  /**
   * The keys written are ecoPilotId, name, protocolVersion, ecoPilotVersion, currentRules,
   * maxRules, profiles, notificationRecipients, an optional location and a capabilities object.
   * Several keys differ from the field names, so readers of this JSON depend on these exact
   * strings.
   */
  public final JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("ecoPilotId", this.ecoButlerId);
    json.put("name", this.ecoButlerName);
    json.put("protocolVersion", this.protocolVersion);
    json.put("ecoPilotVersion", this.ecoButlerVersion);
    json.put("currentRules", this.currentRules);
    json.put("maxRules", this.maxRules);
    JSONArray profileObjects = new JSONArray();
    // Profiles and recipients keep their list order in the arrays, and an empty list gives an
    // empty array rather than a missing key.
    for (ProfileInfo profile : this.profileInfos) {
      profileObjects.put(profile.toJson());
    }
    json.put("profiles", profileObjects);
    JSONArray recipientObjects = new JSONArray();
    for (RecipientInfo recipient : this.notificationRecipientInfos) {
      recipientObjects.put(recipient.toJson());
    }
    json.put("notificationRecipients", recipientObjects);
    Location2 location2 = this.location;
    // With a null location the key is omitted entirely, and capabilities.location is then false.
    if (location2 != null) {
      JSONObject locationObject = new JSONObject();
      locationObject.put("latitude", location2.getLatitude());
      locationObject.put("longitude", location2.getLongitude());
      json.put("location", locationObject);
    } 
    JSONObject capabilities = new JSONObject();
    capabilities.put("location", this.hasLocation);
    capabilities.put("internet", this.internet);
    capabilities.put("email", this.email);
    capabilities.put("solarConditions", this.solarConditions);
    capabilities.put("firebaseNotifications", this.firebaseNotifications);
    json.put("capabilities", capabilities);
    return json;
  }
  
  /**
   * Summarizes name, id, protocol version and location, then appends each profile's multi-line
   * text followed by a newline. Recipients, rule counts and capabilities are left out, and a
   * missing location prints as null.
   */
  public String toString() {
    StringBuilder result = new StringBuilder();
    StringCompanionObject stringSolver = StringCompanionObject.INSTANCE;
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
