package com.dalrovia.droidcontrol.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalrovia.droidcontrol.schedule.service.ScheduleService;
import com.dalrovia.droidcontrol.schedule.service.WatchdogService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import iplocation.IpLocation;

/**
 * Plays the system's part for the app under Robolectric: the Wi-Fi address is this machine's
 * loopback, the app's process and its foreground schedule service are listed as running, started
 * services get their start commands, bound services their binder (a bind starts nothing, and an
 * unbind tells the connection nothing), the user allows the permissions the app asks for, the IP
 * location lookup reaches a stand-in on this machine (47.07, 15.44), external storage is mounted,
 * and the app's loopers run.
 */
public final class AppRunner implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private long lastPump = System.currentTimeMillis();
    private final IpLocation ipLocation = new IpLocation(47.07, 15.44);

    /** Robolectric files a bind among the started services; the intents bound are kept here to be left out. */
    @Implements(className = "android.app.ContextImpl")
    public static class BindShadow extends ShadowContextImpl {
        static final Set<Intent> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected boolean bindService(Intent service, android.content.ServiceConnection connection, int flags) {
            BOUND.add(service);
            return super.bindService(service, connection, flags);
        }
    }

    public AppRunner() throws Exception {
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // The app's process runs, with the schedule service started in the foreground.
        android.app.ActivityManager activities = (android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(java.util.List.of(new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null)));
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScheduleService.class);
        running.started = true;
        running.foreground = true;
        shadowOf(activities).setServices(java.util.List.of(running));
        ScheduleService scheduleService = service(ScheduleService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScheduleService.class), scheduleService.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationLookupUrl", ipLocation.getUrl()).commit();
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> ServiceController<S> service(Class<S> type) {
        return (ServiceController<S>) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    public ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        // The user allows what the app asks for; the system grants it where the manifest declares it.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        java.util.List<String> declared = java.util.Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String permission : asked == null ? new String[0] : asked.requestedPermissions) {
            if (declared.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        return main;
    }

    /** Taps the positive button of the dialog shown last. */
    public static void clickPositive() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /** A file of src/test/resources/data, with the KNX gateway port 3671 replaced by the given one. */
    public static byte[] data(String name, int gatewayPort) throws java.io.IOException {
        try (java.io.InputStream in = AppRunner.class.getResourceAsStream("/data/" + name)) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return text.replace("3671", String.valueOf(gatewayPort)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Delivers the started services' intents and runs what the main looper holds; the clock of the
     * app's loopers moves on as much as real time has since the last call.
     */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - lastPump));
        lastPump = now;
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (BindShadow.BOUND.remove(started)) {
                continue;
            }
            Class<? extends Service> type = started.getComponent().getClassName().equals(WatchdogService.class.getName())
                    ? WatchdogService.class : ScheduleService.class;
            service(type).withIntent(started).startCommand(0, i);
        }
    }

    /** The command server's port, once the schedule service has started it (within 10 s). */
    public int serverPort() throws InterruptedException {
        ScheduleService service = service(ScheduleService.class).get();
        if (!await(() -> service.getServerPort() != null, 10000)) {
            throw new AssertionError("The command server did not start");
        }
        return service.getServerPort();
    }

    /** Pumps until the condition holds or the time is up. */
    public boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Stops the scheduler, which closes the command server. */
    @Override
    public void close() {
        if (services.containsKey(ScheduleService.class.getName())) {
            service(ScheduleService.class).get().stopScheduler();
        }
        ipLocation.close();
    }
}
