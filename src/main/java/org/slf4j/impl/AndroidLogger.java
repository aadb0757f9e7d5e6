/*
 * Every level method funnels into log, which formats the message with slf4j's MessageFormatter,
 * prints it to logcat with any throwable's stack trace appended, and, while the stored switch is
 * on, appends the entry to the file LogRotate picks for the current time. The single LogRotate is
 * built on first use from the application context and labelled with the package name and version
 * name. Companion_2 reads and writes the switch and gives access to the files. Each is*Enabled
 * returns true, so no level is filtered here.
 */
package org.slf4j.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import app.analytics.AppContext;

/**
 * The app's slf4j logger: every entry goes to logcat, and while logging is turned on also to the
 * log files that {@link LogRotate} keeps.
 */
public final class AndroidLogger extends MarkerIgnoringBase {
    public static final Companion_2 Companion_2 = new Companion_2();
    private static final String KEY_LOGGING = "logging";
    /**
     * Created by getLogRotate and shared by all loggers.
     */
    private static LogRotate logRotate;

    AndroidLogger(String name) {
        this.name = name;
    }

    public static List<File> getAllLogFiles() {
        return getLogRotate().getAllLogFiles();
    }

    /**
     * Static synchronized, so it locks the class and concurrent first calls build only one
     * LogRotate.
     */
    private static synchronized LogRotate getLogRotate() {
        if (logRotate == null) {
            Context context = AppContext.getContext();
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // If the version lookup fails, the label ends in "?".
                version = "?";
            }
            logRotate = new LogRotate(context, true, context.getPackageName() + " " + version);
        }
        return logRotate;
    }

    private void log(int priority, String format, Object... args) {
        // The overloads taking (msg, Throwable) come through here too, with the throwable as the
        // only argument, and it ends up as the tuple's throwable.
        FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
        Throwable t = tuple.getThrowable();
        // Logcat gets the stack trace inside the text, while the file call below receives the
        // throwable separately.
        Log.println(priority, name, t == null ? tuple.getMessage() : tuple.getMessage() + '\n' + Log.getStackTraceString(t));
        // The preference is read on every entry, so switching it takes effect with the next line
        // logged.
        if (Companion_2.getLoggingPreference()) {
            // One Date both chooses the file and stamps the entry, so they cannot disagree.
            Date now = new Date();
            getLogRotate().getLogFile(now).log(now, name, priority, tuple.getMessage(), t);
        }
    }

    /**
     * Always true, so callers never skip building a message.
     */
    public boolean isTraceEnabled() { return true; }
    public void trace(String msg) { log(Log.VERBOSE, msg); }
    public void trace(String format, Object arg) { log(Log.VERBOSE, format, arg); }
    public void trace(String format, Object arg1, Object arg2) { log(Log.VERBOSE, format, arg1, arg2); }
    public void trace(String format, Object... args) { log(Log.VERBOSE, format, args); }
    public void trace(String msg, Throwable t) { log(Log.VERBOSE, msg, t); }
    public boolean isDebugEnabled() { return true; }
    public void debug(String msg) { log(Log.DEBUG, msg); }
    public void debug(String format, Object arg) { log(Log.DEBUG, format, arg); }
    public void debug(String format, Object arg1, Object arg2) { log(Log.DEBUG, format, arg1, arg2); }
    public void debug(String format, Object... args) { log(Log.DEBUG, format, args); }
    public void debug(String msg, Throwable t) { log(Log.DEBUG, msg, t); }
    public boolean isInfoEnabled() { return true; }
    public void info(String msg) { log(Log.INFO, msg); }
    public void info(String format, Object arg) { log(Log.INFO, format, arg); }
    public void info(String format, Object arg1, Object arg2) { log(Log.INFO, format, arg1, arg2); }
    public void info(String format, Object... args) { log(Log.INFO, format, args); }
    public void info(String msg, Throwable t) { log(Log.INFO, msg, t); }
    public boolean isWarnEnabled() { return true; }
    public void warn(String msg) { log(Log.WARN, msg); }
    public void warn(String format, Object arg) { log(Log.WARN, format, arg); }
    public void warn(String format, Object arg1, Object arg2) { log(Log.WARN, format, arg1, arg2); }
    public void warn(String format, Object... args) { log(Log.WARN, format, args); }
    public void warn(String msg, Throwable t) { log(Log.WARN, msg, t); }
    public boolean isErrorEnabled() { return true; }
    public void error(String msg) { log(Log.ERROR, msg); }
    public void error(String format, Object arg) { log(Log.ERROR, format, arg); }
    public void error(String format, Object arg1, Object arg2) { log(Log.ERROR, format, arg1, arg2); }
    public void error(String format, Object... args) { log(Log.ERROR, format, args); }
    public void error(String msg, Throwable t) { log(Log.ERROR, msg, t); }

    /**
     * The log files and the stored switch that turns writing them on.
     */
    public static final class Companion_2 {
        /**
         * Fetched again on each call from the application context's default preferences.
         */
        private static SharedPreferences preferences() {
            return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        }

        public boolean getLoggingPreference() {
            // Defaults to false, so files are written only once the switch has been turned on.
            return preferences().getBoolean(KEY_LOGGING, false);
        }

        public void setLoggingPreference(boolean enabled) {
            // apply writes to disk in the background, but the next getLoggingPreference already
            // sees the new value.
            preferences().edit().putBoolean(KEY_LOGGING, enabled).apply();
        }

        public void deleteLogFiles() {
            // May create the LogRotate if nothing has been logged yet.
            getLogRotate().deleteAllLogFiles();
        }

        public List<String> getLastLogEntries(int n) throws IOException {
            return getLogRotate().getLastLogEntries(n);
        }
    }
}
