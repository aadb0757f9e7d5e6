/*
 * Posts app notifications through one shared instance. sendNotification goes through
 * postNotification, which builds a big-text, auto-cancelling notification with a tap intent and
 * hands it to the system notification manager under the caller's id. On Android O and later, the
 * static block registers a channel for every ChannelType when the class loads, so AppContext must
 * already return a usable context by then. ChannelType supplies each channel's id, importance,
 * name, description and light colour. createBuilder and createNotificationIntent let callers
 * assemble their own notifications and launch intents.
 */
package app.notification;

import com.dalrovia.aycontrol.scheduler.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;


import app.analytics.AppContext;

public final class NotificationHelper {
    public static final NotificationHelper INSTANCE = new NotificationHelper();
    /**
     * Cached lazily by getNotificationManager; showNotification looks the service up again instead
     * of using this field.
     */
    private static NotificationManager notificationManager;

    static {
        // This runs after INSTANCE is assigned, because static initializers run in source order;
        // placed above that line, INSTANCE would still be null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            INSTANCE.createChannels();
        }
    }

    private NotificationHelper() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    private final NotificationChannel buildChannel(Context context, ChannelType channelType) {
        String name = context.getString(channelType.getNameResId());
        String description = context.getString(channelType.getDescriptionResId());
        NotificationChannel channel = new NotificationChannel(channelType.getId(), name, channelType.getImportance());
        channel.setDescription(description);
        channel.setLightColor(context.getColor(channelType.getColorResId()));
        channel.enableLights(true);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private final void createChannels() {
        Context context = AppContext.getContext();
        NotificationManager manager = getNotificationManager();


        for (ChannelType channelType : ChannelType.values()) {
            // One call per enum constant on each class load; NotificationManager accepts an id
            // that already exists, so repeated launches do not fail here.
            manager.createNotificationChannel(INSTANCE.buildChannel(context, channelType));
        }

    }

    private final void postNotification(ChannelType channelType, int notificationId, CharSequence title, CharSequence message, int smallIcon, Intent intent) {
        Notification notification = buildNotification(channelType, title, message, smallIcon, intent);
        showNotification(notification, notificationId);
    }

    private final NotificationManager getNotificationManager() {
        NotificationManager manager = notificationManager;
        if (manager != null) {
            return manager;
        }
        // The string "notification" is the value of Context.NOTIFICATION_SERVICE.
        NotificationManager manager2 = (NotificationManager) AppContext.getSystemService("notification");
        notificationManager = manager2;
        return manager2;
    }

    public final Notification buildNotification(ChannelType channel, CharSequence title, CharSequence message, int smallIcon, Intent intent) {
        if (intent == null) {
            // A null intent becomes an empty Intent, so the content intent below can still be
            // built.
            intent = new Intent();
        }

        Context context = AppContext.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getId());
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by every notification built here. With FLAG_UPDATE_CURRENT,
        // intents that match by action, data and class reuse one PendingIntent, and the newest
        // call overwrites its extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // The message is used both as the expanded big text and as the collapsed content text.
        style.bigText(message);
        builder.setStyle(style);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL is also ORed into the built flags, so a tap dismisses the notification.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    public final void showNotification(Notification notification, int notificationIdInt) {
        Object systemService = AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A null service, or one that is not a NotificationManager, becomes null, and the
        // notification is then dropped without error.
        NotificationManager manager = (NotificationManager) (!(systemService instanceof NotificationManager) ? null : systemService);
        if (manager != null) {
            // Posting again with the same id replaces the earlier notification.
            manager.notify(notificationIdInt, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public enum ChannelType {
        PROFILE_TRANSFER("profileTransfer", NotificationManager.IMPORTANCE_DEFAULT, R.string.profileTransferChannelName, R.string.profileTransferChannelDescription, R.color.profileTransferChannelColor),
        ERROR("error", NotificationManager.IMPORTANCE_HIGH, R.string.errorChannelName, R.string.errorChannelDescription, R.color.errorChannelColor),
        ECOBUTLER("ecoButler", NotificationManager.IMPORTANCE_HIGH, R.string.ecoButlerChannelName, R.string.ecoButlerChannelDescription, R.color.ecoButlerChannelColor),
        REMINDER("reminder", NotificationManager.IMPORTANCE_DEFAULT, R.string.reminderChannelName, R.string.reminderChannelDescription, R.color.reminderChannelColor);


        private final String id;
        private final int importance;
        private final int colorResId;
        private final int nameResId;
        private final int descriptionResId;

        /**
         * Arguments come in the order id, importance, name, description, colour, which differs
         * from the field order; new constants must follow the constructor's order.
         */
        ChannelType(String id, int importance, int nameResId, int descriptionResId, int colorResId) {
            this.id = id;
            this.importance = importance;
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
            this.colorResId = colorResId;
        }

        public final int getDescriptionResId() {
            return descriptionResId;
        }

        public final String getId() {
            return id;
        }

        public final int getImportance() {
            return importance;
        }

        public final int getColorResId() {
            return colorResId;
        }

        public final int getNameResId() {
            return nameResId;
        }
    }

    /**
     * Synchronized on INSTANCE, so posts from different threads run one at a time; the app's
     * notification icon is always used.
     */
    public final synchronized void sendNotification(ChannelType channel, int notificationIdInt, CharSequence title, CharSequence message, Intent intent) {
        postNotification(channel, notificationIdInt, title, message, R.drawable.notification_icon, intent);
    }

    public final NotificationCompat.Builder createBuilder(ChannelType channel) {
        Context context = AppContext.getContext();
        // Returns a bare builder bound to the channel id; the caller must set the icon, text and
        // intent.
        return new NotificationCompat.Builder(context, channel.getId());
    }

    public final Intent createNotificationIntent(Context context, Class<? extends Activity> intentClass, String title, String message) {
        Intent intent = new Intent(context, intentClass);
        // Extras are added only when both strings are non-null; with only a title, the intent
        // carries no notification extras.
        if (title != null && message != null) {
            intent.putExtra("showNotification", true);
            intent.putExtra("notificationTitle", title);
            intent.putExtra("notificationMessage", message);
        }
        return intent;
    }


}
