/*
 * Identifies a page inside a room of a profile. It converts to and from JSON with the same three
 * keys, so toJson output can be fed straight back into the JSON constructor.
 */
package com.dalrovia.droidcontrol.schedule;

import org.json.JSONObject;

public final class ProfileRoomPage {
  private final String profileId;
  private final String roomId;
  private final int pageIndex;
  public ProfileRoomPage(String profileId, String roomId, int pageIndex) {
    this.profileId=(profileId);
    this.roomId=(roomId);
    this.pageIndex=(pageIndex);
  }
  
  public final int getPageIndex() {
    return this.pageIndex;
  }
  
  public final String getProfileId() {
    return this.profileId;
  }
  
  public final String getRoomId() {
    return this.roomId;
  }
  
  public final JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("profileID", this.profileId);
    json.put("roomID", this.roomId);
    json.put("pageIndex", this.pageIndex);
    return json;
  }
  /**
   * Throws a JSONException if any of the three keys is missing or if pageIndex cannot be read as
   * an int.
   */
  public ProfileRoomPage(JSONObject notificationActivityJsonObject) {
    this(notificationActivityJsonObject.getString("profileID"), notificationActivityJsonObject.getString("roomID"), notificationActivityJsonObject.getInt("pageIndex"));
  }
}
