/*
 * Base type for a notification recipient, made of a NotificationType and an address that each
 * subclass supplies. Subclasses produce their JSON form through toJson. FACTORY.fromJson reverses
 * this: it reads the "type" key and passes the whole object to the matching subclass constructor,
 * EmailRecipientInfo for EMAIL and PushRecipientInfo for PUSH.
 */
package com.dalrovia.droidcontrol.schedule;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class RecipientInfo {

    /**
     * The one shared factory instance. It is built through the marker constructor because the
     * no-argument constructor is private.
     */
    public static final RecipientInfo.RecipientInfoFactory FACTORY = new RecipientInfo.RecipientInfoFactory((DefaultConstructorMarker)null);

    private final RecipientInfo.NotificationType notificationType;

    public final RecipientInfo.NotificationType getNotificationType() {
        return this.notificationType;
    }

    public abstract String getAddress();

    public abstract JSONObject toJson();

    @Override
    public int hashCode() {
        // The hash mixes the type with the address, as type hash × 31 + address hash, so both take
        // part.
        return this.notificationType.hashCode() * 31 + this.getAddress().hashCode();
    }

    /**
     * The type is required and fixed at construction, so getNotificationType never returns null.
     */
    public RecipientInfo(RecipientInfo.NotificationType notificationType) {
        Intrinsics.checkNotNullParameter(notificationType, "notificationType");
        this.notificationType = notificationType;
    }

    public static final class RecipientInfoFactory {
        public final RecipientInfo fromJson(JSONObject jsonObject) {
            Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
            // getString throws JSONException when "type" is missing.
            String typeString = jsonObject.getString("type");
            Intrinsics.checkNotNullExpressionValue(typeString, "typeString");
            // valueOf needs the exact constant name. For example, "EMAIL" resolves, while "email"
            // throws IllegalArgumentException.
            RecipientInfo.NotificationType notificationType = RecipientInfo.NotificationType.valueOf(typeString);
            RecipientInfo recipientInfo;
            // Each subclass constructor reads its own remaining keys from the same JSON object.
            switch (notificationType) {
                case EMAIL:
                    recipientInfo = new EmailRecipientInfo(jsonObject);
                    break;
                case PUSH:
                    recipientInfo = new PushRecipientInfo(jsonObject);
                    break;
                default:
                    // Reached only by a NotificationType constant that has no case here, and it
                    // throws instead of returning null.
                    throw new NoWhenBranchMatchedException();
            }

            return recipientInfo;
        }

        private RecipientInfoFactory() {
        }

        /**
         * Delegates to the private constructor. The marker argument is ignored.
         */
        public RecipientInfoFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static enum NotificationType {
        PUSH,
        EMAIL
    }
}
