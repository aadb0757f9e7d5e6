package com.dalrovia.droidcontrol.schedule;

import android.app.Application;

import app.analytics.AppContext;
import app.analytics.CrashReporter;

/**
 * The app's start: gives the code its application context and logs uncaught exceptions.
 */
public class SchedulerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        CrashReporter.instance.install();
    }
}
