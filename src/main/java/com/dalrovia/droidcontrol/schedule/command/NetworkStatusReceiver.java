/*
 * Listens for connectivity and Wi-Fi state broadcasts and turns them into calls on
 * ScheduleService. When a broadcast arrives while online with an active network, it checks in turn
 * for a change of connection type, a change of Wi-Fi network, or recovery from a down state.
 * Otherwise it schedules a check five seconds later, which reports a disconnect to the realm's
 * connection listener if the device is still offline. The last seen connection type and SSID are
 * kept between broadcasts and are only set while on Wi-Fi or Ethernet. The registering code uses
 * getIntentFilter to subscribe this receiver.
 */
package com.dalrovia.droidcontrol.schedule.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.connection.ConnectionState;
import app.connection.NetUtil;
import app.connection.TunnelEventListener;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.schedule.service.ScheduleService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkStatusReceiver extends BroadcastReceiver {

    private final Logger logger;

    private final ScheduledExecutorService executor;

    private final ScheduleService scheduleService;

    /**
     * Debounce flag. It is set when a recheck is queued and cleared when that recheck runs, so
     * several loss broadcasts within five seconds queue only one check.
     */
    private volatile boolean reconnectScheduled;

    /**
     * Stays null until the first Wi-Fi or Ethernet connection is handled, and while it is null no
     * type change can be detected.
     */
    private String connectionType;

    private String wifiSsid;

    private final IntentFilter intentFilter;

    /**
     * Each instance takes the next number from the shared counter, so every receiver logs under a
     * distinct logger name.
     */
    private final long receiverId;

    private static final AtomicLong idCounter = new AtomicLong();

    public NetworkStatusReceiver(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
        receiverId = idCounter.incrementAndGet();
        Logger logger = LoggerFactory.getLogger("NetworkStatusBroadcastReceiver-" + receiverId);
        this.logger = logger;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter = filter;

        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Clears the flag first so that a later loss can queue a new check. A disconnect is reported
     * only if the realm is not already DISCONNECTED or NO_MORE_CONNECTIONS and the service still
     * sees no network.
     */
    private synchronized void reportNoActiveConnections() {
        reconnectScheduled = false;
        if (getNetworkState() != ConnectionState.NO_MORE_CONNECTIONS
                && getNetworkState() != ConnectionState.DISCONNECTED
                && !scheduleService.isNetworkAvailable()) {
            Realm realm = scheduleService.getRealm();
            TunnelEventListener listener = realm != null ? realm.getConnection() : null;
            if (listener != null) {
                listener.onDisconnected("Device has no active connections", null);
            }
        }
    }

    private synchronized void scheduleConnectionRecheck() {
        if (reconnectScheduled) return;
        reconnectScheduled = true;
        logger.warn("Connection has been lost. Checking connection state again in 5000ms");
        executor.schedule(
                new Runnable() {
                    @Override public final void run() {
                        reportNoActiveConnections();
                    }
                }, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null when the service has no realm, and callers treat that null as a down state.
     */
    private ConnectionState getNetworkState() {
        Realm realm = scheduleService.getRealm();
        ConnectionState state = realm != null ? realm.getState() : null;
        return state;
    }

    /**
     * For example, when the stored type is "WIFI" and the new active network reports "MOBILE",
     * this returns true; a null stored type always gives false.
     */
    private boolean hasConnectionTypeChanged(NetworkInfo activeNetworkInfo) {
        boolean value = connectionType != null &&
                !Intrinsics.areEqual(connectionType, activeNetworkInfo.getTypeName());
        if (value) {
            logger.debug("Connection type has changed from " + connectionType +
                    " to " + activeNetworkInfo.getTypeName());
        }
        return value;
    }

    private boolean hasWifiNetworkChanged() {
        String newSsid = NetUtil.INSTANCE.getWifiSsid();
        // As with the connection type, a null stored SSID never counts as a change. Comparing
        // against a null new SSID does count.
        boolean value = wifiSsid != null && !Intrinsics.areEqual(wifiSsid, newSsid);
        if (value) {
            logger.debug("WiFi network has changed from " + wifiSsid + " to " + newSsid);
            wifiSsid = NetUtil.INSTANCE.getWifiSsid();
        }
        return value;
    }

    /**
     * Holds the lock on the service object while it records the network and notifies the service,
     * so these updates do not interleave with other code that locks the same object. Networks
     * other than Wi-Fi or Ethernet are ignored.
     */
    private void handleConnectionUpdate(NetworkInfo activeNetworkInfo) {
        synchronized (scheduleService) {
            if (isWifiOrEthernet(activeNetworkInfo.getType())) {
                connectionType = activeNetworkInfo.getTypeName();
                wifiSsid = NetUtil.INSTANCE.getWifiSsid();
                scheduleService.onActiveNetworkDetected();
            }
        }
    }

    private void handleNetworkConnected(NetworkInfo activeNetworkInfo) {
        logger.debug("onNetworkConnected(activeNetworkInfo: " + activeNetworkInfo);
        // The checks are exclusive and ordered: a type change wins over a Wi-Fi change, and
        // recovery handling runs only when neither has changed and the realm state counts as down.
        if (hasConnectionTypeChanged(activeNetworkInfo)) {
            handleConnectionTypeChanged(activeNetworkInfo);
        } else if (hasWifiNetworkChanged()) {
            wifiSsid = NetUtil.INSTANCE.getWifiSsid();
            scheduleService.onWifiChanged();
        } else if (isNetworkDown()) {
            handleConnectionUpdate(activeNetworkInfo);
        }
        // Resources are released after every connected broadcast, whichever branch ran, including
        // when no branch ran.
        scheduleService.releaseResources();
    }

    private void handleConnectionTypeChanged(NetworkInfo activeNetworkInfo) {
        synchronized (scheduleService) {
            if (isWifiOrEthernet(activeNetworkInfo.getType())) {
                connectionType = activeNetworkInfo.getTypeName();
                wifiSsid = NetUtil.INSTANCE.getWifiSsid();
                scheduleService.onNetworkTypeChanged();
            }
        }
    }

    private boolean isNetworkDown() {
        // Treats a missing realm (null state) the same as NO_NETWORK, DISCONNECTED or
        // NO_MORE_CONNECTIONS.
        return ArraysKt.contains(
                new ConnectionState[]{ null, ConnectionState.NO_NETWORK, ConnectionState.DISCONNECTED, ConnectionState.NO_MORE_CONNECTIONS }, getNetworkState());
    }

    public final IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("Received broadcast. Intent: " + intent + ", data: " + intent.getData());
        NetUtil.NetworkHelper netUtil = NetUtil.INSTANCE;
        NetworkInfo activeNetworkInfo = netUtil.getActiveNetworkInfo();
        // A broadcast counts as connected only when all three checks pass; anything else,
        // including a null active network, queues the delayed recheck.
        if (netUtil.isOnline() && netUtil.isNetworkAvailable() && activeNetworkInfo != null) {
            handleNetworkConnected(activeNetworkInfo);
        } else {
            scheduleConnectionRecheck();
        }
    }

    private boolean isWifiOrEthernet(int networkType) {
        return networkType == ConnectivityManager.TYPE_ETHERNET
                || networkType == ConnectivityManager.TYPE_WIFI;
    }
}
