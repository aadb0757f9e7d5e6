/*
 * Sends the boot and package-replaced broadcasts to the app's own package. After each, it idles
 * the main looper so the receiver runs, then reads the next started service from the shadow
 * application.
 */
package com.dalrovia.droidcontrol.schedule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalrovia.droidcontrol.schedule.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The boot receiver, as declared in the manifest: after boot it starts the schedule service only
 * with start-on-boot on; after an update it always does.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootStartsTheServiceOnlyWithStartOnBoot() throws Exception {
        AppRunner runner = new AppRunner();
        // commit, not apply, writes the preference synchronously before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putBoolean("startOnBoot", false).commit();
        // setPackage targets this app, so the receiver declared in its manifest gets the
        // broadcast.
        runner.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(runner.app.getPackageName()));
        // Idling the main looper delivers the broadcast. Without it the receiver would not have
        // run, and the null check would pass whatever the setting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(runner.app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putBoolean("startOnBoot", true).commit();
        runner.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(runner.app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ScheduleService.getStartAction(), shadowOf(runner.app).getNextStartedService().getAction());

        // getNextStartedService removes what it returns, so this check sees only the start that
        // follows the package-replaced broadcast.
        runner.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(runner.app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ScheduleService.getStartAction(), shadowOf(runner.app).getNextStartedService().getAction());
    }
}
