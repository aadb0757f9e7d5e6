/*
 * Singleton serializer for NotifyAction that maps its message, optional room page, sound and
 * recipient list to and from one JSON object. Parsing treats message and recipients as required
 * and room and sound as optional. Writing always emits the sound name, so a written object reads
 * back with the same sound.
 */
package app.control.action;

import com.dalrovia.droidcontrol.schedule.ProfileRoomPage;
import com.dalrovia.droidcontrol.schedule.RecipientInfo;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationActionSerializer extends ActionSerializer<NotifyAction> {
    public static final Companion Companion = new Companion();
    private static final NotificationActionSerializer INSTANCE = new NotificationActionSerializer();

    public static final class Companion {
        private Companion() {
        }

        public final NotificationActionSerializer getInstance() {
            return NotificationActionSerializer.getInstance();
        }
    }

    private NotificationActionSerializer() {
        super(ActionType.NOTIFICATION);
    }

    public static final NotificationActionSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    protected NotifyAction parseObject(JSONObject obj) {
        // getString throws JSONException when "message" is missing.
        String message = obj.getString("message");
        JSONObject roomJsonObject = obj.optJSONObject("room");
        // A missing or non-object "room" leaves the action without a room page.
        ProfileRoomPage profileRoomPage = roomJsonObject == null ? null : new ProfileRoomPage(roomJsonObject);
        NotifyAction.Sound sound = NotifyAction.Sound.NONE;
        String soundString = obj.optString("sound");
        CharSequence soundChars = soundString;
        // An absent sound key reads as an empty string and keeps NONE; any other text must match a
        // Sound constant name exactly, or valueOf throws IllegalArgumentException.
        if (soundChars.length() != 0) {
            sound = NotifyAction.Sound.valueOf(soundString);
        }
        List recipients = new ArrayList();
        // Required: a missing recipients array throws, while an empty one yields an action with no
        // recipients. Each element is built by RecipientInfo.FACTORY in array order.
        JSONArray recipientsJsonObject = obj.getJSONArray("recipients");
        int length = recipientsJsonObject.length();
        for (int i = 0; i < length; i++) {
            JSONObject notificationRecipientJsonObject = recipientsJsonObject.getJSONObject(i);
            RecipientInfo.RecipientInfoFactory recipientInfoFactory = RecipientInfo.FACTORY;
            recipients.add(recipientInfoFactory.fromJson(notificationRecipientJsonObject));
        }
        return new NotifyAction(message, sound, profileRoomPage, recipients);
    }

    @Override
    protected void writeFields(NotifyAction data, JSONObject obj) {
        obj.put("message", data.getMessage());
        if (data.getShowRoom() != null) {
            obj.put("room", data.getShowRoom().toJson());
        }
        obj.put("sound", data.getSound().name());
        JSONArray array = new JSONArray();
        for (RecipientInfo recipient : data.getRecipients()) {
            array.put(recipient.toJson());
        }
        obj.put("recipients", array);
    }
}
