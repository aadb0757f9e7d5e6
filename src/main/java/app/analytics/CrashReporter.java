/*
 * Installs a process-wide handler that logs uncaught exceptions before passing them on.
 * CrashHandler reaches the shared logger here through the static accessor.
 */
package app.analytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrashReporter {
    public static final CrashReporter instance;
    private static final Logger log;

    private CrashReporter() {
    }

    static {
        instance = new CrashReporter();
        log = LoggerFactory.getLogger("Slf4jCrashReporter");
    }

    public static final Logger access$getLog$p(CrashReporter crashReporter) {
        return log;
    }

    public final void install() {
        // Each call wraps whatever handler is current, so calling install twice chains two
        // wrappers and logs each crash twice.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultUncaughtExceptionHandler));
    }
}
