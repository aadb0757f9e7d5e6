/*
 * Turns connection events into a tracked connection state, entries in ProfileFilePrefs, status
 * text and error notifications. Most events are first logged to ProfileFilePrefs; state changes
 * are then mapped to string resource ids and passed through notifyState to updateStatus, which
 * records the state and may post a notification. Address errors are handed on to the abstract
 * onNotReadable and onNotWritable that subclasses implement. The state field is shared by these
 * paths, and notifyState and updateStatus are synchronized.
 */
package com.dalrovia.droidcontrol.schedule.command;

import android.content.Context;

import app.analytics.AppContext;
import app.connection.ConnectionListener;
import app.connection.ConnectionState;
import app.connection.NetUtil;
import app.notification.NotificationHelper;
import app.profile.model.Connection;
import app.profile.model.Datapoint;
import app.profile.model.KnxListAddress;
import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.schedule.MainActivity;
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SchedulerConnectionErrorListener implements ConnectionListener {
    /**
     * Last state reported, and null until the first update.
     */
    private ConnectionState state;
    private final Context context;
    private final Logger logger;

    public abstract void onNotReadable(Datapoint datapoint);

    public abstract void onNotWritable(Datapoint datapoint);

    public SchedulerConnectionErrorListener(Context context) {
        this.context = context;
        this.logger = LoggerFactory.getLogger("SchedulerConnectionErrorListener");
    }

    private final String getResourceString(int resourceId) {
        return this.context.getString(resourceId);
    }

    private final boolean hasProfile() {
        return RuleManager.INSTANCE.getActiveProfile() != null;
    }

    /**
     * Resolves the three string resources through the context and delegates to updateStatus.
     */
    private final synchronized void notifyState(ConnectionState connectionState, boolean fatal, boolean isError, int statusId, int titleId, int messageId) {
        updateStatus(connectionState, fatal, isError, getResourceString(statusId), getResourceString(titleId), getResourceString(messageId));
    }

    @Override
    public void onUserQuit(String message) {
        ProfileFilePrefs.INSTANCE.logServerQuit();
        this.logger.debug(message);
        // Sets the state directly instead of going through updateStatus, so a user quit never
        // produces a notification.
        this.state = ConnectionState.DISCONNECTED;
    }

    @Override
    public void onConnected() {
        ProfileFilePrefs.INSTANCE.logServerConnected();
        // With the state CONNECTED, updateStatus never posts a notification, so this only updates
        // the state and status.
        notifyState(ConnectionState.CONNECTED, true, false, R.string.ecobutler_status_running, R.string.notification_title_reconnected, R.string.notification_message_reconnected);
    }

    @Override
    public void onStarted(String message) {
        ProfileFilePrefs.INSTANCE.logServerReset();
        this.logger.debug(message);
    }

    @Override
    public void onStateChanged(ConnectionState connectionState, Connection connection) {
        ProfileFilePrefs.INSTANCE.logConnectionState(connectionState);
        // Only these three states get a status update; every other state is only logged to
        // ProfileFilePrefs.
        switch (connectionState) {
            case DISCONNECTED:
                boolean networkAvailable = NetUtil.INSTANCE.isNetworkAvailable();
                // The texts depend on the network: with a network present, the KNX-disconnected
                // status and message are used; without one, the network-disconnected texts are
                // used.
                int statusId = networkAvailable ? R.string.ecobutler_status_knx_disconnected : R.string.ecobutler_status_network_disconnected;
                int messageId = networkAvailable ? R.string.notification_message_knx_disconnected : R.string.notification_message_disconnected;
                // A disconnect is reported only when there is no connection object or it is a
                // KnxListAddress; for any other connection type it is just logged.
                if (connection == null || (connection instanceof KnxListAddress)) {
                    notifyState(ConnectionState.DISCONNECTED, false, true, statusId, R.string.notification_title_disconnected, messageId);
                    return;
                }
                return;
            case NO_NETWORK:
                notifyState(ConnectionState.NO_NETWORK, false, true, R.string.connection_error_no_network, R.string.notification_title_disconnected, R.string.notification_message_disconnected);
                return;
            case NO_MORE_CONNECTIONS:
                notifyState(ConnectionState.NO_MORE_CONNECTIONS, false, true, R.string.ecobutler_status_no_knx_tunneling_slots, R.string.notification_title_disconnected, R.string.notification_message_no_more_tunneling_slots);
                break;
        }
    }

    @Override
    public void onAddressErrors(Datapoint notReadable, Datapoint notWritable) {
        ProfileFilePrefs.INSTANCE.logAddressErrors(notReadable, notWritable);
        // The address that could not be read is reported before the one that could not be
        // written. Either may be null.
        if (notReadable != null) {
            onNotReadable(notReadable);
        }
        if (notWritable != null) {
            onNotWritable(notWritable);
        }
    }

    public void showConnecting() {
        if (hasProfile()) {
            // With no title or message text, updateStatus updates the state but cannot post a
            // notification.
            updateStatus(ConnectionState.CONNECTING, false, false, getResourceString(R.string.connecting), null, null);
        } else {
            // Without an active profile the listener goes straight to connected, and onConnected
            // also logs a server connection to ProfileFilePrefs.
            onConnected();
        }
    }

    public void showReconnected() {
        // Gives the same status as onConnected but without the ProfileFilePrefs log entry.
        notifyState(ConnectionState.CONNECTED, true, false, R.string.ecobutler_status_running, R.string.notification_title_reconnected, R.string.notification_message_reconnected);
    }

    protected synchronized void updateStatus(ConnectionState connectionState, boolean fatal, boolean isError, String msg, String shortDescription, String description) {
        // A change is traced only when the state actually differs, while the notification check
        // below runs on every call.
        if (this.state != connectionState) {
            this.logger.trace("Status has changed from " + this.state + " to " + connectionState, (Object) this.state, (Object) connectionState);
            this.state = connectionState;
        }
        Settings2.Accessors companion = Settings2.Companion;
        // A notification is posted only if all of these hold: the app was not shut down by the
        // user, it was not started from a notification, the state is not CONNECTED, and both texts
        // are present. A NO_NETWORK event with texts qualifies, while a CONNECTED update never
        // does.
        if (!companion.isShutdownByUser() && !companion.isStartedFromNotification() && this.state != ConnectionState.CONNECTED && shortDescription != null && description != null) {
            NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
            notificationHelper.sendNotification(NotificationHelper.ChannelType.ERROR, 4202, shortDescription, description, notificationHelper.createNotificationIntent(AppContext.getContext(), MainActivity.class, shortDescription, description));
        }
        // Cleared after the check, so a set flag suppresses only the first status update that
        // follows it.
        companion.setStartedFromNotification(false);
    }
}
