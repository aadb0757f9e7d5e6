/*
 * Foreground service that checks the scheduler service every 30 seconds and brings it back when it
 * is missing, not started or not in the foreground. Intents built by WatchdogIntents carry a start
 * or a stop action. Start posts the periodic ticker and puts the service in the foreground with a
 * notification that opens the main screen; stop cancels the ticker and ends the service. Status
 * comes from EcoButlerServiceInfo. Recovery either starts ScheduleService, or kills the
 * scheduler's process and starts it again.
 */
package com.dalrovia.droidcontrol.schedule.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.analytics.AppContext;
import app.notification.NotificationHelper.ChannelType;
import app.notification.NotificationHelper;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.droidcontrol.schedule.Constants;
import com.dalrovia.droidcontrol.schedule.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WatchdogService extends Service
{
    private static final Logger LOG = LoggerFactory.getLogger("WatchdogService");

    /** Check interval in milliseconds. */
    private static final int CHECK_DELAY = 30 * 1000;

    private static final String startAction = Constants.INSTANCE.getPackageName() + ".START_WATCHDOG_SERVICE";
    private static final String stopAction  = Constants.INSTANCE.getPackageName() + ".STOP_WATCHDOG_SERVICE";

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the service, and the ticker runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable ticker = new Runnable() {

        @Override
        public void run()
        {
            checkServiceState();
            // Re-posting itself after each check keeps the ticker running until
            // removeCallbacksAndMessages clears it.
            handler.postDelayed(this, CHECK_DELAY);
        }
    };

    private void checkServiceState()
    {
        EcoButlerServiceInfo schedulerServiceInfo = EcoButlerServiceInfo.INSTANCE;
        // The checks run in order and only the first failing one acts: not running starts the
        // service, while not started or not in the foreground kills the process and starts it
        // again.
        if (!schedulerServiceInfo.isRunning())
        {
            LOG.warn("Main process is not running!");
            startSchedulerService();
        }
        else if (!schedulerServiceInfo.isStarted())
        {
            LOG.warn("Scheduler service not started!");
            schedulerServiceInfo.logServiceInfo();
            restartSchedulerService();
        }
        else if (!schedulerServiceInfo.isForeground())
        {
            LOG.warn("Scheduler service not in the foreground!");
            schedulerServiceInfo.logServiceInfo();
            restartSchedulerService();
        }
        else
        {
            LOG.trace("Schedule service is running");
        }

    }

    private Notification buildNotification()
    {
        Intent intent = createLauncherIntent();

        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), 0, intent, 0);

        NotificationCompat.Builder builder = NotificationHelper.INSTANCE.createBuilder(ChannelType.ECOBUTLER);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setTicker(getString(R.string.notification_ticker_watchdog));
        builder.setContentTitle(getString(R.string.notification_title_watchdog));
        builder.setContentText(getString(R.string.notification_text_watchdog));
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        return notification;
    }

    private Intent createLauncherIntent()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(AppContext.getContext(), MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    private void startSchedulerService()
    {
        LOG.info("Starting scheduler service");
        Intent startScheduleServiceIntent = ScheduleService.companion.getStartIntent();
        startService(startScheduleServiceIntent);
    }

    private void restartSchedulerService()
    {
        LOG.info("Killing and restarting scheduler service");
        EcoButlerServiceInfo.INSTANCE.killMainProcess();
        startService(ScheduleService.companion.getStartIntent());
    }

    private synchronized void startWatchdogForeground()
    {
        // Clearing pending callbacks first means a repeated start action leaves one ticker, not
        // two.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(ticker, CHECK_DELAY);
        stopForeground(true);
        // 3 is the notification id passed to startForeground; the first check follows 30 seconds
        // after this.
        startForeground(3, buildNotification());
    }

    private synchronized void stopWatchdog()
    {
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
        LOG.debug("onStartCommand(intent=" + intent + ", flags=" + flags + ", startId=" + startId + ")");

        final String action = intent.getAction();
        if (startAction.equals(action))
        {
            startWatchdogForeground();
        }
        else if (stopAction.equals(action))
        {
            stopWatchdog();
        }
        else
        {
            // An intent with an unknown action throws IllegalArgumentException rather than being
            // ignored.
            throw new IllegalArgumentException("Unhandled action: " + action);
        }
        // START_REDELIVER_INTENT makes the system deliver the last intent again if it kills and
        // restarts the service, so the start action is replayed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    /**
     * Builds the start and stop intents; each one targets this class directly with the matching
     * action.
     */
    public static final WatchdogIntents companion = new WatchdogIntents();

    public static final class WatchdogIntents
    {

        public final Intent createStartIntent()
        {
            Intent startIntent = new Intent(WatchdogService.startAction);
            startIntent.setClass(AppContext.getContext(), WatchdogService.class);
            return startIntent;
        }// createStartIntent()

        public final Intent createStopIntent()
        {
            Intent stopIntent = new Intent(WatchdogService.stopAction);
            stopIntent.setClass(AppContext.getContext(), WatchdogService.class);
            return stopIntent;
        }// createStopIntent()

        private WatchdogIntents() {
        }
    }// WatchdogIntents
}// WatchdogService
