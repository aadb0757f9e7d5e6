/*
 * Runs an Android foreground service that keeps a rule Scheduler, its management server and a
 * license check alive. Four action intents reach onStartCommand. Start takes a wake lock and runs
 * StartSchedulerTask: its background step starts the server and license check, and its main-thread
 * step creates and starts the Scheduler. Network callbacks lead into reconnect, which runs
 * ReconnectTask to stop and rebuild the scheduler, while the volatile connecting and reconnecting
 * flags and 15-second Handler retries keep these paths from overlapping. The listener built in the
 * constructor records state, fatal flag and last error, so setCallback can replay them to a newly
 * attached callback.
 */
package com.dalrovia.droidcontrol.schedule.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.license.BackgroundCheckManager;
import com.dalrovia.droidcontrol.license.LicenseInfo;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.schedule.Constants;
import com.dalrovia.droidcontrol.schedule.MainActivity;
import com.dalrovia.droidcontrol.schedule.command.NetworkStatusReceiver;
import com.dalrovia.droidcontrol.schedule.command.ScheduleServer;
import com.dalrovia.droidcontrol.schedule.command.SchedulerConnectionErrorListener;
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.droidcontrol.schedule.rules.ProfileKey;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.util.UiUtil;

import app.analytics.AppContext;
import app.connection.ConnectionState;
import app.connection.NetUtil;
import app.connection.TunnelEventListener;
import knx.protocol.DatapointType;
import app.notification.NotificationHelper;
import app.profile.model.ActionList;
import app.profile.model.Connection;
import app.profile.model.Datapoint;
import app.profile.model.KnxAddress;
import app.profile.model.KnxListAddress;
import app.profile.model.Profile;
import core.app.profile.model.time.DateTimes;
import app.rule.Rule;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses the lint warning for the non-static AsyncTask inner classes below, each of which
 * keeps a reference to this service until its onPostExecute has run.
 */
@SuppressLint("StaticFieldLeak")
public final class ScheduleService extends Service implements RealmHandler {
    /**
     * Shared factory for explicit intents addressed to this service class; the static start, stop,
     * abort and disconnected actions decide which handler onStartCommand picks.
     */
    public static final IntentFactory companion = new IntentFactory();
    /**
     * Each instance takes the next value of the static counter (the first gets 1), so the logger
     * name tells apart log lines from successive service instances.
     */
    private final long id = instanceCounter.incrementAndGet();
    private final Logger logger = LoggerFactory.getLogger("ScheduleService-" + id);
    /**
     * Static, so the count carries on across service instances for the life of the process.
     */
    private static final AtomicLong instanceCounter = new AtomicLong();
    /**
     * One binder per service, returned by every onBind call, through which bound clients call
     * getService.
     */
    private final ScheduleService.LocalBinder binder = new ScheduleService.LocalBinder();
    /**
     * Created on the thread that constructs the service, the main thread for Android services, so
     * every delayed retry and receiver registration posted here runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Kotlin-callable wrapper around reconnect with a fixed message; reconnectRunnable adapts it
     * so it can be posted to the handler.
     */
    private final Function0<Unit> reconnectAction = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            ScheduleService.this.reconnect("Reconnecting...");
            return Unit.INSTANCE;
        }
    };
    /**
     * Kotlin-callable wrapper that reruns connectScheduler; restartRunnable adapts it for delayed
     * posting by scheduleConnectRetry.
     */
    private final Function0<Unit> restartAction = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            ScheduleService.this.connectScheduler();
            return Unit.INSTANCE;
        }
    };
    // The same instances are posted and removed again
    private final Runnable reconnectRunnable = reconnectAction::invoke;
    private final Runnable restartRunnable = restartAction::invoke;
    /**
     * Single-thread executor, created in the constructor, used only for the periodic timestamp
     * task.
     */
    private final ScheduledThreadPoolExecutor scheduler;
    /**
     * Handle of the running timestamp task, or null when none is scheduled; scheduleTimestampTask
     * replaces it and cancelTimestampTask clears it.
     */
    private ScheduledFuture<?> timestampFuture;
    /**
     * Receives this service so network broadcasts can call back into it; it is registered lazily
     * and tracked by receiverRegistered.
     */
    private final NetworkStatusReceiver networkReceiver = new NetworkStatusReceiver(this);
    /**
     * Management server, null before startManagementServer, when creation failed, and after
     * stopScheduler shut it down.
     */
    private ScheduleServer server;
    /**
     * Volatile because the background check thread and the tasks' background steps read it; a
     * non-null value is what isSchedulerRunning reports as running.
     */
    private volatile Scheduler scheduler2;
    /**
     * Created on the first acquireWakeLock and reused after that.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Current realm, set through handle and cleared by resetConnection, stopScheduler and
     * StopSchedulerTask after a lost connection.
     */
    private Realm realm;
    /**
     * Optional second handler to which handle passes on each new realm.
     */
    private RealmHandler realmListener;
    /**
     * Guards registration so unregisterReceiver is called only on a registered receiver; Android
     * throws IllegalArgumentException otherwise.
     */
    private volatile boolean receiverRegistered;
    /**
     * True from the start of a connect or reconnect until a task's onPostExecute clears it; the
     * network callbacks ignore events while it is set.
     */
    private volatile boolean connecting;
    /**
     * True while a start, reconnect or stop task is in flight; reconnect and connectScheduler then
     * postpone by 15 seconds instead of starting another task.
     */
    private volatile boolean reconnecting;
    /**
     * Set when the user quits and cleared when the scheduler reports onStarted; setCallback
     * replays it.
     */
    private boolean turnedOff;
    /**
     * Last error message reported by updateStatus, replayed to a newly attached callback when the
     * state is not CONNECTED.
     */
    private String lastErrorMessage;
    /**
     * Fatal flag of the most recent updateStatus call, passed along with lastErrorMessage on
     * replay.
     */
    private boolean fatalError;
    /**
     * Set first thing in onDestroy; ReconnectTask checks it before building a new scheduler, and
     * releaseResources acts only once it is true.
     */
    private volatile boolean destroyed;
    /**
     * Activity intent used as the tap target of license notifications; it exists only while a
     * client is bound, between onBind and onUnbind.
     */
    private Intent intent;
    /**
     * Thread that repeats the license check; checkLicense starts a new one when this is null or
     * dead.
     */
    private BackgroundCheckThread backgroundThread;
    private final SchedulerConnectionErrorListener listener;
    /**
     * Client callback set through setCallback; the listener's overrides forward events to it when
     * it is non-null.
     */
    private ScheduleServiceCallback callback;
    /**
     * Last state reported through the listener, read by setCallback to decide between onConnected
     * and error replay.
     */
    private ConnectionState connectionState;
    /**
     * Given to the background license check, which can run it to fall back to the basic license
     * through onLicenseUpdateFailed.
     */
    private final Runnable backgroundCheckRunnable = new Runnable() {
        @Override
        public void run() {
            ScheduleService.this.onLicenseUpdateFailed();
        }
    };
    /**
     * The four action strings are built in the static initializer from the package name, so they
     * are set before any instance exists.
     */
    private static final String startAction;
    private static final String stopAction;
    private static final String abortAction;
    private static final String disconnectedAction;

    /**
     * Runs on a background thread when reached through StartSchedulerTask or ReconnectTask. The
     * server field may end up null if creation failed, and the license check and watchdog start
     * still happen in that case.
     */
    private final synchronized void startManagementServer() {
        server = createManagementServer();
        checkLicense();
        startService(WatchdogService.companion.createStartIntent());
    }

    /**
     * Builds the same launch intent the home screen would send to MainActivity; the foreground
     * notification uses it as its tap target.
     */
    private final Intent createMainActivityIntent() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setClass(AppContext.getContext(), MainActivity.class);
        intent.addCategory("android.intent.category.LAUNCHER");
        return intent;
    }

    /**
     * From API 26 a service started from the background must use startForegroundService and then
     * call startForeground promptly, which connectScheduler does through handleStartCommand.
     */
    private final void startSchedulerService() {
        if (Build.VERSION.SDK_INT >= 26) {
            AppContext.getContext().startForegroundService(companion.getStartIntent());
        } else {
            AppContext.getContext().startService(companion.getStartIntent());
        }

    }

    /**
     * Request code 0 and flags 0 for both server intents; they still map to distinct
     * PendingIntents because Intent.filterEquals compares the action, and the abort and
     * disconnected actions differ.
     */
    private final PendingIntent createServicePendingIntent(Intent intent) {
        Context context = AppContext.getContext();
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        return pendingIntent;
    }

    /**
     * Cancels with interruption so a timestamp send that is still running is interrupted, then
     * clears the field either way.
     */
    private final void cancelTimestampTask() {
        ScheduledFuture<?> timestampFuture = this.timestampFuture;
        if (timestampFuture != null) {
            timestampFuture.cancel(true);
        }

        this.timestampFuture = null;
    }

    /**
     * Every call reuses request code 0 for the activity PendingIntent, so all notifications built
     * here share one tap target that opens MainActivity.
     */
    private final Notification buildNotification(String ticker, String text) {
        NotificationCompat.Builder notification = NotificationHelper.INSTANCE.createBuilder(NotificationHelper.ChannelType.ECOBUTLER);
        notification.setSmallIcon(R.drawable.notification_icon);
        notification.setTicker(ticker);
        notification.setContentTitle(getString(R.string.notification_title_scheduling));
        notification.setContentText(text);
        PendingIntent intent = PendingIntent.getActivity(AppContext.getContext(), 0, createMainActivityIntent(), 0);
        notification.setContentIntent(intent);
        return notification.build();
    }

    /**
     * Clears the flag even when nothing was registered, so the next registerNetworkReceiver call
     * registers again.
     */
    private final synchronized void unregisterNetworkReceiver() {
        if (receiverRegistered) {
            AppContext.getContext().unregisterReceiver(networkReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * The realm's connection is told about the disconnect before stopScheduler runs, because
     * stopScheduler drops the realm; the realm field is then cleared in any case, even when no
     * running scheduler was stopped.
     */
    private final synchronized void resetConnection() {
        connecting = false;
        Realm realm = this.realm;
        TunnelEventListener conn;
        if (realm != null && (conn = realm.getConnection()) != null) {
            conn.onDisconnected("EcoButler disconnected.", null);
        }

        // The listener hears DISCONNECTED whether or not a realm existed, which also records the
        // state through its onStateChanged override.
        listener.onStateChanged(ConnectionState.DISCONNECTED, null);
        Scheduler localScheduler = scheduler2;
        if (localScheduler != null && localScheduler.isRunning()) {
            stopScheduler();
        }
        this.realm = null;
    }

    /**
     * Uses the fixed id 7153, so each license message replaces the one before; the tap intent is
     * null when no client is bound.
     */
    private final void showLicenseNotification(int messageResId) {
        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        NotificationHelper.ChannelType channel = NotificationHelper.ChannelType.ERROR;
        String title = getString(R.string.license_notification_title);
        String msg = getString(messageResId);
        notificationHelper.sendNotification(channel, 7153, title, msg, intent);
    }

    /**
     * Called from StopSchedulerTask's background thread with force equal to its manualQuit flag.
     * The watchdog service gets a stop intent only for a manual quit or when the device is
     * offline; otherwise it is left running.
     */
    private final synchronized void stopServer(boolean force) {
        logger.debug("Stopping EcoButler Server.");
        connecting = false;
        removePendingCallbacks();
        cancelTimestampTask();
        if (force || !NetUtil.INSTANCE.isOnline()) {
            startService(WatchdogService.companion.createStopIntent());
        }

        // The short pause comes before stopForeground and stopSelf; an interrupt only cuts it
        // short.
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
        }

        // stopScheduler runs last, after the service has already asked to stop itself, and it
        // clears the scheduler, license thread and server.
        stopForeground(true);
        stopSelf();
        stopScheduler();
    }

    /**
     * Runs the server setup on the caller's thread, then posts receiver registration to the main
     * thread 5 seconds later; registerNetworkReceiverSafely skips it if the receiver is already
     * registered by then.
     */
    private final synchronized void startScheduler() {
        logger.trace("doStartScheduler");
        startManagementServer();
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ScheduleService.this.registerNetworkReceiverSafely();
            }
        }, 5000L);
    }

    /**
     * Clears stored profile data and resets every rule; the delete confirmation dialog reaches it
     * through its positive button.
     */
    private final void clearSchedules() {
        ProfileFilePrefs.INSTANCE.clearAll();
        RuleManager.INSTANCE.resetAll();
    }

    /**
     * Needs both a running scheduler and a realm whose state is CONNECTED; a scheduler that exists
     * but is stopped counts as not connected.
     */
    private final boolean isConnected() {
        Scheduler localScheduler = this.scheduler2;
        if (localScheduler != null && localScheduler.isRunning()) {
            Realm realm = this.realm;
            return (realm != null ? realm.getState() : null) == ConnectionState.CONNECTED;
        }
        return false;
    }

    /**
     * Returns the first connection of the active profile that is a KnxListAddress. For example,
     * connections [A (other type), B, C] with B and C KnxListAddress give B. It returns null when
     * there is no active profile, the profile is missing, it has no connection list or none match.
     */
    private final KnxListAddress findDevice() {
        RuleManager ruleManager = RuleManager.INSTANCE;
        ProfileKey profileKey = ruleManager.getActiveProfile();
        KnxListAddress device = null;
        if (profileKey != null) {
            Profile profile = ruleManager.getProfile(profileKey);
            if (profile != null) {
                Iterable<?> connections = profile.getConnections();
                if (connections != null) {
                    ArrayList<KnxListAddress> knxConnections = new ArrayList<>();
                    for (Object connection : connections) {
                        if (connection instanceof KnxListAddress) {
                            knxConnections.add((KnxListAddress) connection);
                        }
                    }
                    device = CollectionsKt.firstOrNull(knxConnections);
                }
            }
        }

        return device;
    }

    /**
     * Reached through the abnormal-termination PendingIntent handed to the management server.
     * While offline the network receiver stays registered; then the connection is reset and a
     * non-manual stop runs, which stops the watchdog only when the device is offline.
     */
    private final synchronized void onAbortCommand() {
        logger.debug("onAbortCommandReceived()");
        if (NetUtil.INSTANCE.isOnline()) {
            unregisterNetworkReceiver();
        }

        resetConnection();
        (new ScheduleService.StopSchedulerTask(false)).execute(new Void[0]);
    }

    /**
     * When bit value 2 is set in flags, the connection argument is replaced by null; params is
     * never read.
     */
    public static void notifyConnectionStateWithDefaults(ScheduleService scheduleService, ConnectionState connectionState, Connection connection, int flags, Object params) {
        if ((flags & 2) != 0) {
            connection = null;
        }

        scheduleService.notifyConnectionState(connectionState, connection);
    }

    /**
     * Reached through the disconnected PendingIntent given to the server. After the reset, the
     * notification with id 1 is replaced by the disconnected text, while the service stays in the
     * foreground.
     */
    private final synchronized void onDisconnectedCommand() {
        logger.debug("onDisconnected()");
        resetConnection();
        String ticker = getString(R.string.notification_ticker_disconnected);
        String text = getString(R.string.notification_text_disconnected);
        startForeground(1, buildNotification(ticker, text));
    }

    /**
     * Static bridge used by StopSchedulerTask to reach the private stopServer.
     */
    public static final void stopServerFromAction(ScheduleService scheduleService, boolean force) {
        scheduleService.stopServer(force);
    }

    // Only as many enabled rules as the default license allows stay enabled
    private final void onLicenseUpdateFailed() {
        logger.error("License could not be updated. Falling back to basic license and deactivating rules.");
        // The rule limit comes from the default license instance for this device type; a limit of
        // 0 disables every enabled rule.
        LicenseInfo license = LicenseInfo.getInstance(AppContext.isArc());
        int maxRules = license.getSchedulerNumberOfRulesPerProfile();
        RuleManager ruleManager = RuleManager.INSTANCE;
        ProfileKey profileKey = ruleManager.getActiveProfile();
        if (profileKey != null) {
            Iterable<Rule> rules = ruleManager.getRules(profileKey);
            ArrayList<Rule> enabledRules = new ArrayList<>();
            for (Rule rule : rules) {
                if (rule.isEnabled()) {
                    enabledRules.add(rule);
                }
            }

            // Enabled rules past the first maxRules in iteration order are disabled. For example,
            // with maxRules 3 and five enabled rules, the first three stay as they are and the
            // fourth and fifth are saved as disabled copies.
            Iterator<Rule> iterator = enabledRules.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                Rule rule = iterator.next();
                if (count < maxRules) {
                    ++count;
                } else {
                    // The rule is not changed in place: a copy with a new revision is disabled and
                    // saved under the active profile, and all rules are then reloaded.
                    Rule newRule = rule.copyWithNewRevision();
                    newRule.setEnabled(false);
                    RuleManager.INSTANCE.saveRule(profileKey, newRule);
                    RuleManager.INSTANCE.reloadAll();
                    Math.random();
                }
            }
        }

    }

    /**
     * Static bridges like this one let the inner tasks and other callers reach private members of
     * the service.
     */
    public static final void runStartScheduler(ScheduleService scheduleService) {
        scheduleService.startScheduler();
    }

    public static final void runClearSchedules(ScheduleService scheduleService) {
        scheduleService.clearSchedules();
    }

    /**
     * Posts the shared reconnectRunnable instance, so removePendingCallbacks can withdraw it
     * before it fires 15 seconds later.
     */
    private final void retryReconnect() {
        handler.postDelayed(this.reconnectRunnable, 15000L);
    }

    /**
     * Clears the user-shutdown setting, so later logic does not treat the service as turned off by
     * the user, then holds the CPU awake before connecting.
     */
    private final synchronized void handleStartCommand() {
        Settings2.Companion.setShutdownByUser(false);
        acquireWakeLock();
        this.connectScheduler();
    }

    /**
     * Returns early only when a scheduler is running and the service info reports it both running
     * and in the foreground. If it is running but not in the foreground, the server and receiver
     * setup is redone, and the code falls through to promote the service to the foreground again.
     */
    private final synchronized void connectScheduler() {
        Scheduler localScheduler = this.scheduler2;
        if (localScheduler != null && localScheduler.isRunning()) {
            EcoButlerServiceInfo serviceInfo = EcoButlerServiceInfo.INSTANCE;
            boolean serviceStarted = serviceInfo.isRunning();
            boolean foreground = serviceInfo.isForeground();
            if (serviceStarted && foreground) {
                logger.debug("Scheduler already running; nothing to do.");
                return;
            }

            if (serviceStarted) {
                this.startScheduler();
            }
        }

        // Every path that does not return early shows the scheduling notification with id 1,
        // including the offline path, which meets the startForeground requirement after
        // startForegroundService.
        this.startForeground(1, this.buildNotification(this.getString(R.string.notification_ticker_scheduling), this.getString(R.string.notification_text_scheduling)));
        if (!this.isNetworkAvailable()) {
            this.logger.warn("No network connection active.");
        } else if (this.connecting) {
            this.logger.debug("Connect already in progress");
        } else if (this.reconnecting) {
            this.connecting = true;
            this.scheduleConnectRetry();
        } else {
            // The task's onPostExecute clears both flags in its finally block, including when
            // scheduler start throws.
            this.connecting = true;
            (new StartSchedulerTask()).execute(new Void[0]);
        }

    }

    public static final SchedulerConnectionErrorListener getListener(ScheduleService scheduleService) {
        return scheduleService.listener;
    }

    /**
     * Uses the shared restartRunnable so removePendingCallbacks can cancel it; when it fires it
     * calls connectScheduler again.
     */
    private final void scheduleConnectRetry() {
        handler.postDelayed(this.restartRunnable, 15000L);
    }

    public static final Logger getLogger(ScheduleService scheduleService) {
        return scheduleService.logger;
    }

    /**
     * User-requested stop. The receiver goes first so network events cannot start a reconnect, the
     * stop task runs with manualQuit true so the watchdog is stopped as well, and the wake lock is
     * released without waiting for the task.
     */
    private final synchronized void handleStopCommand() {
        logger.debug("onStopCommandReceived()");
        unregisterNetworkReceiver();
        connecting = false;
        (new StopSchedulerTask(true)).execute(new Void[0]);
        releaseWakeLock();
    }

    public static final ScheduleServer getServer(ScheduleService scheduleService) {
        return scheduleService.server;
    }

    public static final Scheduler getScheduler(ScheduleService scheduleService) {
        return scheduleService.scheduler2;
    }

    public static final void runLicenseFallback(ScheduleService scheduleService) {
        scheduleService.onLicenseUpdateFailed();
    }

    public static final void runConnectScheduler(ScheduleService scheduleService) {
        scheduleService.connectScheduler();
    }

    /**
     * If the application context is not ready, the resulting IllegalStateException is caught and
     * the attempt repeats every 5 seconds until registration succeeds.
     */
    private final synchronized void registerNetworkReceiverSafely() {
        try {
            if (!receiverRegistered) {
                registerNetworkReceiver();
            }

        } catch (IllegalStateException e) {
            logger.warn("Could not get AppContext, retrying in 5 seconds...");
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ScheduleService.this.registerNetworkReceiverSafely();
                }
            }, 5000);
        }
    }

    public static final void runRegisterReceiver(ScheduleService scheduleService) {
        scheduleService.registerNetworkReceiverSafely();
    }

    /**
     * Registers with the receiver's own intent filter on the application context and sets the flag
     * that unregisterNetworkReceiver checks.
     */
    private final synchronized void registerNetworkReceiver() {
        if (!receiverRegistered) {
            AppContext.getContext().registerReceiver(networkReceiver, networkReceiver.getIntentFilter());
            receiverRegistered = true;
            logger.trace("Successfully registered NetworkStatusBroadcastReceiver");
        }
    }

    public static final void runCancelPendingRetries(ScheduleService scheduleService) {
        scheduleService.removePendingCallbacks();
    }

    /**
     * Checks isHeld first, because releasing a wake lock that is not held throws a
     * RuntimeException.
     */
    private final void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            this.wakeLock.release();
        }

    }

    public static final void runSendTimestamp(ScheduleService scheduleService) {
        scheduleService.sendTimestamp();
    }

    /**
     * Withdraws only the two shared retry runnables; the receiver-registration runnables are
     * separate anonymous instances and stay queued.
     */
    private final void removePendingCallbacks() {
        handler.removeCallbacks(this.reconnectRunnable);
        handler.removeCallbacks(this.restartRunnable);
    }

    public static final void setLastErrorMessage(ScheduleService scheduleService, String lastErrorMessage) {
        scheduleService.lastErrorMessage = lastErrorMessage;
    }

    /**
     * Runs on the executor thread at every timestamp interval. It sends the current date and time
     * as a DATE_TIME write to the configured target address through the first KNX connection, and
     * sends nothing when there is no such connection or no realm.
     */
    private final void sendTimestamp() {
        KnxListAddress device = findDevice();
        if (device == null) {
            logger.warn("Could not find a KNX connection, not sending timestamp");
        } else {
            KnxAddress addr = new KnxAddress("id_broadcast", device, DatapointType.DATE_TIME, "Broadcast", null, Settings2.Companion.getTimestampTargetAddress());
            ActionList.WriteAction action = new ActionList.WriteAction(addr, DateTimes.now());
            ActionList actions = new ActionList();
            actions.add(action);
            logger.trace("Sending current timestamp");
            Realm realm = this.realm;
            if (realm != null) {
                realm.executeAction(actions);
            }

        }
    }

    public static final void setFatalError(ScheduleService scheduleService, boolean fatalError) {
        scheduleService.fatalError = fatalError;
    }

    public static final void setRealm(ScheduleService scheduleService, Realm realm) {
        scheduleService.realm = realm;
    }

    public static final void setScheduler(ScheduleService scheduleService, Scheduler scheduler) {
        scheduleService.scheduler2 = scheduler;
    }

    public static final void setTurnedOff(ScheduleService scheduleService, boolean turnedOff) {
        scheduleService.turnedOff = turnedOff;
    }

    public static final void runStartServer(ScheduleService scheduleService) {
        scheduleService.startManagementServer();
    }

    public static final void runStartSchedulerService(ScheduleService scheduleService) {
        scheduleService.startSchedulerService();
    }

    /**
     * An IOException during shutdown is only logged, so stopScheduler still clears the server
     * field afterwards.
     */
    private final void shutdownManagementServer(ScheduleServer server) {
        try {
            server.shutdown();
        } catch (IOException e) {
            logger.warn("Error shutting down scheduler management server", e);
        }

    }

    /**
     * The lock has no timeout and stays held until handleStopCommand releases it; the annotation
     * silences the lint warning about that.
     */
    @SuppressLint("WakelockTimeout")
    private final void acquireWakeLock() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock == null) {
            // "power" is the value of Context.POWER_SERVICE; a partial lock keeps the CPU running
            // while the screen may turn off, and the class name is the lock's tag.
            wakeLock = ((PowerManager) AppContext.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ScheduleService.class.getName());
            this.wakeLock = wakeLock;
        }

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

    }

    /**
     * Passes the server two service PendingIntents it can fire back, the disconnected and abort
     * actions, which onStartCommand turns into onDisconnectedCommand and onAbortCommand. On a null
     * result or IOException the service leaves the foreground and null is returned.
     */
    private final ScheduleServer createManagementServer() {
        ScheduleServer server;
        try {
            ScheduleService.IntentFactory factory = companion;
            PendingIntent disconnectedIntent = createServicePendingIntent(ScheduleService.IntentFactory.createDisconnectedIntent(factory));
            PendingIntent abnormalTerminationIntent = createServicePendingIntent(ScheduleService.IntentFactory.createAbortIntent(factory));
            ScheduleServer.Companion serverFactory = ScheduleServer.Companion;
            Context applicationContext = getApplicationContext();
            server = serverFactory.create(applicationContext, disconnectedIntent, abnormalTerminationIntent);
            if (server == null) {
                logger.warn("Error starting scheduler management server");
                stopForeground(true);
            }
        } catch (IOException e) {
            logger.warn("Error starting scheduler management server", e);
            stopForeground(true);
            server = null;
        }

        return server;
    }

    /**
     * The interval is in minutes, and 0 turns the feature off. Any earlier task is cancelled first
     * so only one runs, and the first send happens at once; for example, an interval of 15 sends
     * at 0, 15, 30 minutes and so on.
     */
    private final void scheduleTimestampTask() {
        long interval = Settings2.Companion.getTimestampInterval();
        if (interval == 0L) {
            return;
        }

        ScheduledFuture<?> future = timestampFuture;
        if (future != null) {
            logger.warn("Timestamp event was already scheduled, cancelling...");
            future.cancel(true);
        }

        logger.debug("Starting to send timestamp every " + interval + " minutes");
        timestampFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public final void run() {
                ScheduleService.this.sendTimestamp();
            }
        }, 0L, interval, TimeUnit.MINUTES);
    }

    /**
     * Makes sure a background check thread is alive before running one synchronous check on the
     * caller's thread. When the background thread itself calls this, it is alive, so no second
     * thread is started.
     */
    public final void checkLicense() {
        BackgroundCheckManager.LicenseState licenseState;
        Thread backgroundThread = this.backgroundThread;
        if (backgroundThread == null || !backgroundThread.isAlive()) {
            BackgroundCheckThread newThread = new BackgroundCheckThread();
            this.backgroundThread = newThread;
            newThread.start();
        }

        licenseState = BackgroundCheckManager.Companion.getInstance().checkLicense(this.backgroundCheckRunnable);
        this.logger.debug("Background check result: " + licenseState);

        // OK and DEFAULT_LICENSE_ACTIVE need no action. The two warnings only notify. Expired
        // clears the license enabled flag, and not-found clears the option flag, each after
        // logging and before notifying. Any other value throws IllegalStateException to the
        // caller.
        switch (licenseState) {
            case OK:
            case DEFAULT_LICENSE_ACTIVE:
                break;
            case DISPLAY_FIRST_WARNING:
                this.showLicenseNotification(R.string.background_check_first_warning);
                break;
            case DISPLAY_SECOND_WARNING:
                this.showLicenseNotification(R.string.background_check_second_warning);
                break;
            case LICENSE_EXPIRED:
                ProfileFilePrefs.INSTANCE.logLicenseExpired();
                LicenseManager.INSTANCE.setEnabledFlag(false);
                this.showLicenseNotification(R.string.background_check_license_expired);
                break;
            case LICENSE_NOT_FOUND:
                ProfileFilePrefs.INSTANCE.logLicenseNotFound();
                LicenseManager.INSTANCE.setOptionFlag(false);
                this.showLicenseNotification(R.string.background_check_license_not_found);
                break;
            default:
                throw new IllegalStateException("Background check returned invalid result: " + licenseState);
        }

    }

    /**
     * The rule listener is detached before the scheduler stops. Because scheduler2 is already null
     * when the license thread is interrupted, that thread runs one last check in its catch block
     * and then leaves its loop.
     */
    public final synchronized void stopScheduler() {
        Scheduler localScheduler = scheduler2;
        if (localScheduler != null) {
            localScheduler.removeRuleListener(ProfileFilePrefs.INSTANCE);
            localScheduler.stop();
            // The scheduler has destroyed its realm, which tells no listener any more.
            realm = null;
        }
        scheduler2 = null;

        Thread localThread = backgroundThread;
        if (localThread != null) {
            localThread.interrupt();
        }
        backgroundThread = null;

        ScheduleServer localServer = server;
        if (localServer != null) {
            shutdownManagementServer(localServer);
            server = null;
        }

    }

    /**
     * Asks the current scheduler to refresh its receiver; does nothing when no scheduler exists.
     */
    public final void notifyScheduler() {
        Scheduler localScheduler = scheduler2;
        if (localScheduler != null) {
            localScheduler.refreshReceiver();
        }

    }

    /**
     * Address the management server socket is bound to, or null when there is no server or no
     * socket.
     */
    public final InetAddress getServerAddress() {
        ScheduleServer server = this.server;
        if (server != null) {
            ServerSocket socket = server.getServerSocket();
            if (socket != null) {
                return socket.getInetAddress();
            }
        }

        return null;
    }

    public final ConnectionState getConnectionState() {
        return this.connectionState;
    }

    public final ScheduleServiceCallback getCallback() {
        return this.callback;
    }

    public final boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Local port of the management server socket, boxed so callers can get null when there is no
     * server or no socket.
     */
    public final Integer getServerPort() {
        ScheduleServer server = this.server;
        if (server != null) {
            ServerSocket socket = server.getServerSocket();
            if (socket != null) {
                return socket.getLocalPort();
            }
        }

        return null;
    }

    public final Realm getRealm() {
        return this.realm;
    }

    /**
     * Both checks must pass; being online without an available network counts as unavailable.
     */
    public final boolean isNetworkAvailable() {
        return NetUtil.INSTANCE.isOnline() && NetUtil.INSTANCE.isNetworkAvailable();
    }

    /**
     * True whenever a Scheduler object exists, even a stopped one; isConnected additionally needs
     * it running and the realm CONNECTED.
     */
    public final boolean isSchedulerRunning() {
        return this.scheduler2 != null;
    }

    /**
     * Each bind replaces the stored activity intent used for license notifications and returns the
     * same binder.
     */
    @Override
    public LocalBinder onBind(Intent intent) {
        this.logger.trace("onBind(" + intent + ")");
        this.intent = new Intent(this.getApplicationContext(), MainActivity.class);
        return this.binder;
    }

    public final void notifyConnected() {
        this.listener.onConnected();
    }

    public final void notifyConnectionState(ConnectionState connectionState, Connection connection) {
        this.listener.onStateChanged(connectionState, connection);
    }

    /**
     * When a task is already in flight, connecting is still set and reconnect is retried after 15
     * seconds instead of being called now; connecting stays true until a task or reconnect clears
     * it.
     */
    public final void onActiveNetworkDetected() {
        if (this.connecting) {
            this.logger.debug("Connect already in progress");
        } else {
            this.connecting = true;
            if (!this.reconnecting) {
                this.reconnect("An active network connection has been detected. Reconnecting.");
            } else {
                this.retryReconnect();
            }
        }

    }

    /**
     * Called with each new realm, and not synchronized. The realm is stored before the optional
     * realmListener sees it, the shared listener is attached, a realm already CONNECTED is
     * reported as reconnected, a running scheduler is announced through the connection, and the
     * timestamp task is restarted.
     */
    @Override
    public void handle(Realm realm) {
        this.realm = realm;
        RealmHandler realmListener = this.realmListener;
        if (realmListener != null) {
            realmListener.handle(realm);
        }

        realm.addListener(this.listener);
        if (realm.getState() == ConnectionState.CONNECTED) {
            this.listener.showReconnected();
        }

        Scheduler localScheduler = this.scheduler2;
        if (localScheduler != null && localScheduler.isRunning()) {
            realm.getConnection().onStarted("EcoButler is up and running");
        }

        this.scheduleTimestampTask();
    }

    /**
     * Does nothing until onDestroy has set destroyed; after that it unregisters the receiver and
     * tears down scheduler, license thread and server.
     */
    public final void releaseResources() {
        if (this.destroyed) {
            this.unregisterNetworkReceiver();
            this.stopScheduler();
        }

    }

    /**
     * Same gating as onActiveNetworkDetected: ignored while connecting, otherwise either
     * reconnects now or posts a retry.
     */
    public final void onNetworkTypeChanged() {
        if (this.connecting) {
            this.logger.debug("Connect already in progress");
        } else {
            this.connecting = true;
            if (!this.reconnecting) {
                this.reconnect("Network type has changed");
            } else {
                this.retryReconnect();
            }
        }

    }

    /**
     * Three outcomes: already connected clears connecting; a task in flight posts a retry after 15
     * seconds; otherwise the message goes to the realm's connection or to the listener, and
     * reconnecting is set before the task starts, so overlapping calls take the retry branch.
     */
    public final synchronized void reconnect(String message) {
        if (this.isConnected()) {
            this.logger.debug("Already connected, nothing to do!");
            this.connecting = false;
        } else if (this.reconnecting) {
            this.logger.debug("onReconnect: ScheduleService busy, retrying later...");
            this.retryReconnect();
        } else {
            this.logger.debug("EcoButler Server reconnecting. " + message);
            Realm realm = this.realm;
            TunnelEventListener connection;
            if (realm != null && (connection = realm.getConnection()) != null) {
                connection.onConnecting(message, null);
            } else {
                this.listener.showConnecting();
            }

            this.reconnecting = true;
            this.startReconnectTask();
        }

    }

    /**
     * Does not check reconnecting itself; if a task is in flight, reconnect takes its retry
     * branch.
     */
    public final void onWifiChanged() {
        synchronized (this) {
            if (!this.connecting) {
                this.connecting = true;
                this.reconnect("WiFi network has changed");
            } else {
                this.logger.debug("Connect already in progress");
            }

        }
    }

    /**
     * Shows a confirmation dialog in the given context. Only the positive button has a listener,
     * which clears all schedules and rules; the negative button has none.
     */
    public final void confirmDelete(Context context) {
        String title = getString(R.string.title_delete_confirmation);
        String message = getString(R.string.message_delete_confirmation);
        String positiveButtonText = getString(R.string.delete);
        String negativeButtonText = getString(R.string.cancel);
        UiUtil uiUtil = UiUtil.INSTANCE;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                ScheduleService.this.clearSchedules();
            }
        };

        UiUtil.showConfirmDialog(context, title, message, positiveButtonText, negativeButtonText, listener, null);
    }

    /**
     * A new task object is made on every call, because an AsyncTask instance can be executed only
     * once.
     */
    public final void startReconnectTask() {
        (new ScheduleService.ReconnectTask()).execute(new Void[0]);
    }

    /**
     * destroyed is set before anything else, so a ReconnectTask that finishes later does not build
     * a new scheduler. Pending retries are removed, but the scheduler itself is left to
     * releaseResources.
     */
    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
        this.removePendingCallbacks();
        this.logger.debug("ScheduleService destroyed.");
    }

    /**
     * A null intent is handled as a start. Each known action goes to its handler, and an unknown
     * action throws IllegalArgumentException. The return value 3 is START_REDELIVER_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.logger.debug("onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        if (intent == null) {
            this.logger.warn("onStartCommand: intent was null. Flags: " + Integer.toBinaryString(flags));
            this.handleStartCommand();
        } else {
            String action = intent.getAction();
            if (startAction.equals(action)) {
                this.handleStartCommand();
            } else if (stopAction.equals(action)) {
                this.handleStopCommand();
            } else if (abortAction.equals(action)) {
                this.onAbortCommand();
            } else {
                if (!disconnectedAction.equals(action)) {
                    throw new IllegalArgumentException("Unexpected action: " + intent.getAction());
                }

                this.onDisconnectedCommand();
            }
        }

        return 3;
    }

    /**
     * After unbinding, license notifications carry a null tap intent until the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("onUnbind(" + intent + ")");
        this.intent = null;
        return super.onUnbind(intent);
    }

    public final void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public final void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * The new callback first receives the current state: onTurnedOff if the user turned it off,
     * then onConnected when CONNECTED, otherwise the last error. Passing null clears the callback
     * without any replay.
     */
    public final void setCallback(ScheduleServiceCallback newCallback) {

        if (turnedOff && newCallback != null) {
            newCallback.onTurnedOff();

        }

        if (connectionState == ConnectionState.CONNECTED) {
            if (newCallback != null) {
                newCallback.onConnected();
            }
        } else if (lastErrorMessage != null && newCallback != null) {
            newCallback.onError(fatalError, lastErrorMessage);
        }

        callback = newCallback;
    }


    /**
     * The handler set here receives each realm from handle, after the realm field is updated.
     */
    public final void setRealmListener(RealmHandler realmListener) {
        this.realmListener = realmListener;
    }

    public final void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    /**
     * Public entry to removePendingCallbacks; the listener's onConnected override calls it.
     */
    public final void cancelRetries() {
        removePendingCallbacks();
    }

    static {
        // Each action is the package name plus a fixed suffix, for example the package name
        // followed by ".START_SCHEDULE_SERVICE", and onStartCommand matches actions with equals
        // against these strings.
        Constants constants = Constants.INSTANCE;
        startAction = constants.getPackageName() + ".START_SCHEDULE_SERVICE";
        stopAction = constants.getPackageName() + ".STOP_SCHEDULE_SERVICE";
        abortAction = constants.getPackageName() + ".ABORT_SCHEDULE_SERVICE";
        disconnectedAction = constants.getPackageName() + ".SCHEDULE_SERVICE_DISCONNECTED";
    }

    public static final String getStartAction() {
        return startAction;
    }

    public static final String getStopAction() {
        return stopAction;
    }

    public static final String getAbortAction() {
        return abortAction;
    }

    public static final String getDisconnectedAction() {
        return disconnectedAction;
    }

    /**
     * Builds the one-thread timestamp executor and a listener subclass whose overrides mirror
     * every reported state into this service's fields and callback.
     */
    public ScheduleService() {
        this.scheduler = new ScheduledThreadPoolExecutor(1);
        this.listener = new SchedulerConnectionErrorListener(this) {
            @Override
            public void onUserQuit(String msg) {
                super.onUserQuit(msg);
                ScheduleService.setTurnedOff(ScheduleService.this, true);
                ScheduleService.ScheduleServiceCallback cb = ScheduleService.this.getCallback();
                if (cb != null) {
                    cb.onTurnedOff();
                }
            }

            @Override
            public void onConnected() {
                // A successful connection withdraws any pending reconnect or restart retry.
                super.onConnected();
                ScheduleService.this.cancelRetries();
            }

            @Override
            public void onStarted(String s) {
                // turnedOff is cleared before the callback decision, so a callback attached later
                // is not told onTurnedOff.
                super.onStarted(s);
                ScheduleService.setTurnedOff(ScheduleService.this, false);
                Realm localRealm = ScheduleService.this.getRealm();
                if (localRealm != null) {
                    // When the realm's profile has settings, the callback is not told onConnected.
                    if (localRealm.getProfileFor().getSettings() != null) {
                        return;
                    }
                }
                ScheduleService.ScheduleServiceCallback cb = ScheduleService.this.getCallback();
                if (cb != null) {
                    cb.onConnected();
                }

            }

            @Override
            public void onStateChanged(ConnectionState connectionState, Connection connection) {
                // Calls super first, then stores the state that setCallback later replays.
                super.onStateChanged(connectionState, connection);
                ScheduleService.this.setConnectionState(connectionState);
            }

            @Override
            public void onNotReadable(Datapoint addr) {
                String format = ScheduleService.this.getString(R.string.message_address_could_not_be_read);
                String msg = String.format(format, addr.getName());
                this.updateStatus(ConnectionState.FAILED_TEMPORARILY, ScheduleService.this.isSchedulerRunning(), true, msg, ScheduleService.this.getString(R.string.title_address_could_not_be_read), msg);
            }

            @Override
            public void onNotWritable(Datapoint addr) {
                String format = ScheduleService.this.getString(R.string.message_address_could_not_be_written);
                String msg = String.format(format, addr.getName());
                this.updateStatus(ConnectionState.FAILED_TEMPORARILY, ScheduleService.this.isSchedulerRunning(), true, msg, ScheduleService.this.getString(R.string.title_address_could_not_be_written), msg);
            }

            @Override
            protected void updateStatus(ConnectionState state, boolean fatal, boolean isError, String msg, String shortDescription, String description) {
                super.updateStatus(state, fatal, isError, msg, shortDescription, description);
                ScheduleService.setFatalError(ScheduleService.this, fatal);
                ScheduleService.this.setConnectionState(state);
                ScheduleService.ScheduleServiceCallback cb = ScheduleService.this.getCallback();
                if (cb != null) {
                    if (isError) {
                        cb.onError(fatal, msg);
                        ScheduleService.setLastErrorMessage(ScheduleService.this, msg);
                    } else {
                        cb.onConnected();
                    }
                }

            }
        };
    }

    /**
     * Bound clients use getService to call the public methods of this service instance.
     */
    public final class LocalBinder extends Binder {
        public final ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    // Repeats the license check once a day while a scheduler exists
    private final class BackgroundCheckThread extends Thread {
        @Override
        public void run() {
            ScheduleService.getLogger(ScheduleService.this).trace("BackgroundCheckThread started");
            // The loop ends once scheduler2 is null. Each pass sleeps 86,400,000 ms, which is 24
            // hours, before checking, and an interrupt runs the check at once and then re-tests
            // the loop condition.
            while (ScheduleService.this.isSchedulerRunning()) {
                try {
                    Thread.sleep(86400000L);
                    ScheduleService.this.checkLicense();
                } catch (InterruptedException e) {
                    ScheduleService.getLogger(ScheduleService.this).warn("BackgroundCheckThread was interrupted");
                    ScheduleService.this.checkLicense();
                }
            }
        }
    }


    /**
     * Receives the events forwarded by the listener overrides and the state replay done in
     * setCallback.
     */
    public interface ScheduleServiceCallback {
        void onConnected();

        void onError(boolean fatal, String msg);

        void onTurnedOff();
    }

    /**
     * onPreExecute sets reconnecting on the main thread. The background step starts the server,
     * license check and delayed receiver registration. onPostExecute locks the service, reuses or
     * creates the Scheduler, starts it if needed, and clears both flags in finally.
     */
    private final class StartSchedulerTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            runStartScheduler(ScheduleService.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ScheduleService service = ScheduleService.this;

            synchronized (service) {
                try {
                    Scheduler localScheduler = ScheduleService.getScheduler(service);
                    if (localScheduler == null) {
                        ScheduleService.getLogger(ScheduleService.this).debug("Creating scheduler. Old value of scheduler: " + ScheduleService.getScheduler(ScheduleService.this));
                        localScheduler = new Scheduler(service);
                        localScheduler.addRuleListener(ProfileFilePrefs.INSTANCE);
                        ScheduleService.getLogger(ScheduleService.this).debug("Created scheduler " + localScheduler);
                    }

                    // The field is set and the receiver registered before start, so a scheduler
                    // that throws while starting is still stored.
                    ScheduleService.setScheduler(service, localScheduler);
                    runRegisterReceiver(ScheduleService.this);
                    if (!localScheduler.isRunning()) {
                        ScheduleService.getLogger(ScheduleService.this).debug("Starting Scheduler");
                        localScheduler.start();
                    }

                    ScheduleService.getLogger(ScheduleService.this).debug("StartAsyncTask result: " + result);
                    // doInBackground always returns true, so this branch depends only on there
                    // being no active profile; then the listener is told it is connected, the
                    // start is logged and pending retries are cancelled.
                    if (Boolean.TRUE.equals(result) && RuleManager.INSTANCE.getActiveProfile() == null) {
                        ScheduleService.getListener(ScheduleService.this).onConnected();
                        ProfileFilePrefs.INSTANCE.logServerStarted();
                        runCancelPendingRetries(ScheduleService.this);
                    }
                } finally {
                    ScheduleService.this.setReconnecting(false);
                    ScheduleService.this.setConnecting(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            ScheduleService.this.setReconnecting(true);
        }
    }

    /**
     * The background step stops a running scheduler, waits 15 seconds, and brings back the server,
     * or the whole service when it is not started. onPostExecute then builds a fresh scheduler
     * under the service lock.
     */
    private final class ReconnectTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Scheduler localScheduler = ScheduleService.getScheduler(ScheduleService.this);
            if (localScheduler != null && localScheduler.isRunning()) {
                ScheduleService.this.stopScheduler();

                try {
                    // The wait follows only a stop of a running scheduler; an interrupt ends it
                    // early.
                    Thread.sleep(15000L);
                } catch (InterruptedException e) {
                }
            }

            // When the service has not been started, the start intent goes through onStartCommand
            // to handleStartCommand instead of starting the server directly.
            if (ScheduleService.getServer(ScheduleService.this) == null) {
                if (EcoButlerServiceInfo.INSTANCE.isStarted()) {
                    runStartServer(ScheduleService.this);
                } else {
                    runStartSchedulerService(ScheduleService.this);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            synchronized (ScheduleService.this) {
                try {
                    // Returning here still runs the finally block, so both flags are cleared even
                    // for a destroyed service.
                    if (ScheduleService.this.isDestroyed()) {
                        ScheduleService.getLogger(ScheduleService.this).debug("ScheduleService destroyed, not reconnecting");
                        return;
                    }

                    // A new scheduler is built only if none exists. For example, a scheduler that
                    // exists but is not running is not stopped in doInBackground, so it remains
                    // and this branch is skipped in favour of the failure path.
                    if (Boolean.TRUE.equals(result) && ScheduleService.getScheduler(ScheduleService.this) == null) {
                        ScheduleService.getLogger(ScheduleService.this).debug("Creating scheduler. Old value of scheduler: " + ScheduleService.getScheduler(ScheduleService.this));
                        ScheduleService service = ScheduleService.this;
                        Scheduler newScheduler = new Scheduler(ScheduleService.this);
                        ProfileFilePrefs prefs = ProfileFilePrefs.INSTANCE;
                        newScheduler.addRuleListener(prefs);
                        ScheduleService.getLogger(ScheduleService.this).debug("Starting scheduler after reconnect");
                        newScheduler.start();
                        // Unlike StartSchedulerTask, the scheduler is started before it is stored
                        // in the field.
                        ScheduleService.setScheduler(service, newScheduler);
                        ScheduleService.getLogger(ScheduleService.this).debug("Created scheduler " + ScheduleService.getScheduler(ScheduleService.this));
                        if (ScheduleService.this.getRealm() != null) {
                            Realm localRealm = ScheduleService.this.getRealm();
                            TunnelEventListener connection = localRealm.getConnection();
                            connection.onConnected("EcoButler reconnected successfully");
                        } else {
                            ScheduleService.getListener(ScheduleService.this).showReconnected();
                            prefs.logServerReconnected();
                        }

                        runCancelPendingRetries(ScheduleService.this);
                        // After a successful rebuild, the service is put back in the foreground
                        // with the scheduling notification under id 1.
                        ScheduleService.this.startForeground(1, ScheduleService.this.buildNotification(ScheduleService.this.getString(R.string.notification_ticker_scheduling), ScheduleService.this.getString(R.string.notification_text_scheduling)));
                        return;
                    }

                    // Reached when no new scheduler was built; a realm connection, if present, is
                    // told the reconnect failed.
                    ScheduleService.getLogger(ScheduleService.this).error("Stopping Scheduler unsuccessful, not restarting.");
                    Realm localRealm = ScheduleService.this.getRealm();
                    if (localRealm != null) {
                        TunnelEventListener connection = localRealm.getConnection();
                        if (connection != null) {
                            connection.onDisconnected("Reconnect failed", null);
                        }
                    }

                } finally {
                    ScheduleService.this.setReconnecting(false);
                    ScheduleService.this.setConnecting(false);
                }

            }
        }
    }

    /**
     * manualQuit separates a user stop (true, from handleStopCommand) from an abort (false, from
     * onAbortCommand). It decides whether the watchdog is always stopped and which message
     * listeners get.
     */
    private final class StopSchedulerTask extends AsyncTask<Void, Integer, Boolean> {
        private final boolean manualQuit;

        StopSchedulerTask(boolean manualQuit) {
            this.manualQuit = manualQuit;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ScheduleService.getLogger(ScheduleService.this).debug("Shutting down. Manual quit = " + manualQuit);
            // Passes manualQuit as force, so a user stop always stops the watchdog, while an abort
            // stops it only when offline.
            ScheduleService.stopServerFromAction(ScheduleService.this, manualQuit);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ScheduleService.getLogger(ScheduleService.this).debug("Shutdown complete. Result = " + result);

            try {
                // For an abort, the realm's connection hears that the connection was lost and the
                // realm is dropped; without a realm, the listener gets DISCONNECTED directly.
                if (Boolean.TRUE.equals(result)) {
                    if (manualQuit) {
                        notifyUserTurnedOff();
                    } else if (ScheduleService.this.getRealm() != null) {
                        Realm localRealm = ScheduleService.this.getRealm();
                        TunnelEventListener connection = localRealm.getConnection();
                        connection.onDisconnected("EcoButler connection was lost.", null);
                        ScheduleService.setRealm(ScheduleService.this, null);
                    } else {
                        ScheduleService.getListener(ScheduleService.this).onStateChanged(ConnectionState.DISCONNECTED, null);
                    }
                }
            } finally {
                // Only reconnecting is cleared here; stopServer and handleStopCommand already
                // cleared connecting.
                ScheduleService.this.setReconnecting(false);
            }

        }

        /**
         * Sends the user-quit message to the realm's connection when a realm exists, otherwise to
         * the listener, whose override sets turnedOff and notifies the callback; pending retries
         * are removed either way.
         */
        private final void notifyUserTurnedOff() {
            if (ScheduleService.this.getRealm() != null) {
                Realm localRealm = ScheduleService.this.getRealm();
                localRealm.getConnection().onUserQuit("User has turned off EcoButler.");
            } else {
                ScheduleService.getListener(ScheduleService.this).onUserQuit("User has turned off EcoButler.");
            }

            ScheduleService.runCancelPendingRetries(ScheduleService.this);
        }

        @Override
        protected void onPreExecute() {
            ScheduleService.this.setReconnecting(true);
        }
    }

    /**
     * Builds explicit intents that name ScheduleService as their class together with one of the
     * four actions; the private constructor leaves companion as the only instance.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * Static bridges that let the service reach the factory's private abort and disconnected
         * builders.
         */
        public static final Intent createAbortIntent(IntentFactory factory) {
            return factory.abortIntent();
        }

        public static final Intent createDisconnectedIntent(IntentFactory factory) {
            return factory.disconnectedIntent();
        }

        private final Intent abortIntent() {
            return createIntent(ScheduleService.getAbortAction());
        }

        private final Intent disconnectedIntent() {
            return createIntent(ScheduleService.getDisconnectedAction());
        }

        /**
         * The component is set from the application context, so the intent reaches only this
         * service class whatever the action string.
         */
        private final Intent createIntent(String action) {
            Intent intent = new Intent(action);
            intent.setClass(AppContext.getContext(), ScheduleService.class);
            return intent;
        }

        public final Intent getStartIntent() {
            return createIntent(ScheduleService.getStartAction());
        }

        public final Intent getStopIntent() {
            return createIntent(ScheduleService.getStopAction());
        }
    }

}
