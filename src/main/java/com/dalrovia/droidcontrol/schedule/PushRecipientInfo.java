/*
 * Represents a push-notification recipient: a mobile device known by name, platform type and
 * token. It is built from JSON and written back with the same keys plus a type entry. The device
 * name serves as the recipient address, and equals and hashCode depend only on platform type and
 * token.
 */
package com.dalrovia.droidcontrol.schedule;

import org.json.JSONObject;

public final class PushRecipientInfo extends RecipientInfo {
  private final String deviceName;
  private final DeviceType deviceType;
  private final String deviceToken;
  private final String oldDeviceToken;
  private final boolean isFirebase;
  public PushRecipientInfo(JSONObject jsonObject) {
    super(NotificationType.PUSH);
    this.deviceName=(jsonObject.getString("deviceName"));
    // valueOf throws IllegalArgumentException for any name other than ANDROID, IOS or IOSDEV, and
    // the match is case-sensitive.
    this.deviceType=(DeviceType.valueOf(jsonObject.getString("deviceType")));
    this.deviceToken=(jsonObject.getString("deviceToken"));
    // Both values are optional: a missing oldDeviceToken becomes an empty string and a missing
    // isFirebase becomes false.
    this.oldDeviceToken=(jsonObject.optString("oldDeviceToken"));
    this.isFirebase=(jsonObject.optBoolean("isFirebase"));
  }
  
  @Override
  public String getAddress() {
    return this.deviceName;
  }
  
  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("type", NotificationType.PUSH);
    json.put("deviceName", this.getAddress());
    json.put("deviceType", this.deviceType.name());
    json.put("deviceToken", this.deviceToken);
    json.put("oldDeviceToken", this.oldDeviceToken);
    json.put("isFirebase", this.isFirebase);
    return json;
  }
  
  public final String getDeviceToken() {
    return this.deviceToken;
  }
  
  public final DeviceType getDeviceType() {
    return this.deviceType;
  }
  
  /**
   * Name, old token and Firebase flag are ignored, so two entries with the same ANDROID token but
   * different device names are equal.
   */
  public boolean equals( Object other) {
    if (other instanceof PushRecipientInfo) {
      return deviceType == ((PushRecipientInfo) other).deviceType && kotlin.jvm.internal.Intrinsics.areEqual(deviceToken, ((PushRecipientInfo) other).deviceToken);
    }
    return false;
  }
  
  public final String getOldDeviceToken() {
    return this.oldDeviceToken;
  }
  
  public final boolean isFirebase() {
    return this.isFirebase;
  }
  
  public int hashCode() {
    return (31 * this.deviceType.hashCode() + this.deviceToken.hashCode());
  }
  
  public String toString() {
    return "PushRecipientInfo{deviceType=" + this.deviceType + ", recipientName=" + this.getAddress() + ", deviceToken=" + this.deviceToken + ", oldDeviceToken=" + this.oldDeviceToken + ", isFirebase=" + this.isFirebase + '}';
  }
  
  public enum DeviceType {
    ANDROID,
    IOS,
    IOSDEV
  }
}
