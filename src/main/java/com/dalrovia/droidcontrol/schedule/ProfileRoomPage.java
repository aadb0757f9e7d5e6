package com.dalrovia.droidcontrol.schedule;

import l.b.d;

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
  
  public final d toJson() {
    d json = new d();
    // These key spellings, with a capital ID, must match the ones the constructor below reads
    // back.
    json.B("profileID", this.profileId);
    json.B("roomID", this.roomId);
    json.z("pageIndex", this.pageIndex);
    return json;
  }
  /**
   * Builds the page from the same keys that toJson writes.
   */
  public ProfileRoomPage(d notificationActivityJsonObject) {
    this(notificationActivityJsonObject.i("profileID"), notificationActivityJsonObject.i("roomID"), notificationActivityJsonObject.e("pageIndex"));
  }
}
