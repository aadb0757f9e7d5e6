/*
 * Email recipient whose JSON form uses the keys "type" and "address", the same keys the
 * RecipientInfo factory reads back. Equality depends only on the address.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.schedule.RecipientInfo.NotificationType;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class EmailRecipientInfo extends RecipientInfo {

    private final String address;

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The type is written so that RecipientInfo.FACTORY.fromJson can route the object back to
        // this class.
        json.put("type", NotificationType.EMAIL);
        json.put("address", this.address);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof EmailRecipientInfo)) {
            return false;
        } else {
            EmailRecipientInfo otherInfo = (EmailRecipientInfo)other;
            // The type needs no comparison, because every instance of this class is constructed as
            // EMAIL.
            return Intrinsics.areEqual(this.address, otherInfo.address);
        }
    }

    @Override
    public int hashCode() {
        // Builds on the base hash, which already mixes in the type and the address.
        return super.hashCode() * 31 + this.address.hashCode();
    }

    @Override
    public String toString() {
        return "EmailRecipientInfo{address=" + this.address + "}";
    }

    public EmailRecipientInfo(JSONObject jsonObject) {
        // The type is fixed to EMAIL before the address is read.
        super(NotificationType.EMAIL);
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // org.json getString throws JSONException when "address" is absent, so no instance exists
        // without an address.
        String address = jsonObject.getString("address");
        Intrinsics.checkNotNullExpressionValue(address, "jsonObject.getString(KEY_ADDRESS)");
        this.address = address;
    }
}
