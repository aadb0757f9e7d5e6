/*
 * Starts the scheduler service in response to system broadcasts. After an app update it always
 * starts the service. After a boot, including a locked boot, it starts it only when the
 * start-on-boot setting is on. Each start is then recorded in ProfileFilePrefs.
 */
package com.dalrovia.droidcontrol.schedule.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.droidcontrol.schedule.preferences.Settings2;
import com.dalrovia.droidcontrol.schedule.rules.RuleManager;
import com.dalrovia.droidcontrol.schedule.rules.ScanListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//** this is triggered by the system on: a) system startup and b) update of the application */
public final class StartEcoButlerReceiver extends BroadcastReceiver
{

    private static final Logger LOG = LoggerFactory.getLogger("StartEcoButlerReceiver");

    private void startEcoButler(Context context)
    {
        Intent serviceIntent = ScheduleService.companion.getStartIntent();
        // From Android O on, background apps must use startForegroundService, and the started
        // service must then call startForeground promptly or the system stops it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            // Pre-O behavior.
            context.startService(serviceIntent);
        }
        registerScanListener();
    }

    /**
     * Adds a no-op scan listener to the rule manager and removes it again right away.
     */
    private void registerScanListener() {
        ScanListener noOpScanListener = new NoOpScanListener();
        RuleManager ruleManager = RuleManager.INSTANCE;
        // Adding and then removing the listener leaves RuleManager's listener set as it was, while
        // the reference to RuleManager.INSTANCE makes sure that class is initialized.
        ruleManager.addListener(noOpScanListener);
        ruleManager.removeListener(noOpScanListener);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LOG.debug("Received intent: " + intent + ", action: " + action + ", dataString: " + intent.getDataString());

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            LOG.debug("EcoButler has been updated to version 1.9.6, starting EcoButler service.");
            startEcoButler(context);
            ProfileFilePrefs.INSTANCE.logAppUpdated("1.9.6");
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)) {
            // After boot EcoButler is only started if autostart is enabled.
            boolean autostartActive = Settings2.Companion.isStartOnBoot();
            // Reached for both the plain and the locked boot-completed actions; with autostart
            // off, nothing is started or logged.
            if (autostartActive) {
                LOG.debug("Boot completed action received, starting EcoButler service.");
                startEcoButler(context);
                ProfileFilePrefs.INSTANCE.logStartedAfterReboot();
            }
        }
    }// onReceive()
}
