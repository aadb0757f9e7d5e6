/*
 * Reports whether the scheduler's ScheduleService is running, started and in the foreground, by
 * looking it up in the ActivityManager's list of running services. Each public query calls
 * lookupServiceInfo. That method reuses the last result for up to 500 ms, and otherwise rescans
 * once the process named "com.dalrovia.aycontrol.scheduler" is found. The cache lives in static
 * fields, so every caller in the process shares it. killMainProcess uses the same process lookup
 * to get the pid it kills.
 */
package com.dalrovia.droidcontrol.schedule.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import app.analytics.AppContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EcoButlerServiceInfo
{
    private EcoButlerServiceInfo() // prevent instantiation
    {
    }

    private static final Logger LOG = LoggerFactory.getLogger("EcoButlerServiceInfo");

    public static final EcoButlerServiceInfo INSTANCE = new EcoButlerServiceInfo();

    /**
     * Result of the last lookup, which may be null when the service was not found; it is returned
     * while isCacheFresh holds.
     */
    private static ActivityManager.RunningServiceInfo cachedServiceInfo = null;
    /**
     * Zero means no lookup has run yet; the current time is far past 500 ms, so the first call
     * always rescans.
     */
    private static long lastLookupTime = 0;


    private ActivityManager.RunningServiceInfo findServiceInfo(List<? extends ActivityManager.RunningServiceInfo> runningServices,
                                                               ComponentName componentName)
    {
        for ( ActivityManager.RunningServiceInfo serviceInfo : runningServices)
        {
            if (componentName.equals(serviceInfo.service))
            {
                return serviceInfo;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation") // for ActivityManager#getRunningServices(int)
    private List<ActivityManager.RunningServiceInfo> getRunningServices()
    {
        ActivityManager activityManager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a shortened list.
        return activityManager.getRunningServices(Integer.MAX_VALUE);
    }

    /**
     * Returns the pid of the process named "com.dalrovia.aycontrol.scheduler", -1 if the process
     * list is null, and -2 if no such process exists or AppContext is unavailable.
     */
    private int findMainProcessPid()
    {
        int mainProcessPid;
        try
        {
            ActivityManager activityManager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
    
            // Stays -2 when the list exists but no process has the name, which leads to the "not
            // running" case in lookupServiceInfo.
            mainProcessPid = -2;
    
            List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
            if (procs == null)
            {
                mainProcessPid = -1;
            }
            else
            {
                for ( ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procs)
                {
                    if ("com.dalrovia.aycontrol.scheduler".equals(runningAppProcessInfo.processName))
                    {
                        mainProcessPid = runningAppProcessInfo.pid;
                        break;
                    }
                }
            }
        }
        catch (IllegalStateException e)
        {
            LOG.error("Could not get AppContext", e);
            mainProcessPid = -2;
        }
        return mainProcessPid;
    }

    private ActivityManager.RunningServiceInfo lookupServiceInfo()
    {
        List<ActivityManager.RunningServiceInfo> runningServices = getRunningServices();
        int mainProcessPid = findMainProcessPid();

        final ActivityManager.RunningServiceInfo foundServiceInfo;
        // The freshness check comes before the pid and service results are used, so within 500 ms
        // of a scan the lists fetched just above are ignored.
        if (isCacheFresh())
        {
            foundServiceInfo = cachedServiceInfo;
        }
        else if (mainProcessPid == -1)
        {
            LOG.warn("PID of main process could not be determined!");
            foundServiceInfo = null;
        }
        else if (mainProcessPid == -2)
        {
            LOG.warn("Main process is not running!");
            foundServiceInfo = null;
        }
        else if (runningServices == null)
        {
            LOG.warn("Could not retrieve running service infos.");
            foundServiceInfo = null;
        }
        else
        {
            // Only this branch refreshes the cache; the failure branches return null and leave
            // cachedServiceInfo and lastLookupTime unchanged.
            ComponentName schedulerServiceCn = new ComponentName(AppContext.getContext(), ScheduleService.class);
            foundServiceInfo = findServiceInfo(runningServices, schedulerServiceCn);
            cachedServiceInfo = foundServiceInfo;
            lastLookupTime = System.currentTimeMillis();
        }

        return foundServiceInfo;
    }

    private boolean isCacheFresh()
    {
        // Example: a scan at time 10,000 serves calls up to 10,499, and a call at 10,500 rescans.
        return System.currentTimeMillis() - lastLookupTime < 500; // Let's allow .5 seconds of "freshness".
    }

    public boolean isForeground()
    {
        ActivityManager.RunningServiceInfo serviceInfo = lookupServiceInfo();
        // A service that is not found counts as neither foreground, running nor started.
        return serviceInfo != null && serviceInfo.foreground;
    }

    public boolean isRunning()
    {
        ActivityManager.RunningServiceInfo serviceInfo = lookupServiceInfo();
        return serviceInfo != null;
    }

    public boolean isStarted()
    {
        ActivityManager.RunningServiceInfo serviceInfo = lookupServiceInfo();
        return serviceInfo != null && serviceInfo.started;
    }

    public void killMainProcess()
    {
        int mainProcessPid = findMainProcessPid();
        // The pid comes from a fresh process lookup, not from the cached service info.
        android.os.Process.killProcess(mainProcessPid);
    }

    public void logServiceInfo()
    {
        ActivityManager.RunningServiceInfo serviceInfo = lookupServiceInfo();
        if (serviceInfo != null)
        {
            String info = "EcoButler ServiceInfo:"
                    + "\nPID: " + serviceInfo.pid
                    + "\nStarted: " + serviceInfo.started
                    + "\nForeground: " + serviceInfo.foreground
                    + "\nRestarting: " + serviceInfo.restarting
                    + "\nCrash count: " + serviceInfo.crashCount;
            LOG.debug(info);
        }
        else
        {
            LOG.debug("EcoButler ServiceInfo not found");
        }
    }
}// EcoButlerServiceInfo
