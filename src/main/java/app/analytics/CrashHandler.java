/*
 * Uncaught-exception handler that logs the crash through CrashReporter's logger and then hands it
 * to the handler that was the default before it.
 */
package app.analytics;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        try {
            CrashReporter.access$getLog$p(CrashReporter.instance).error("Uncaught exception in " + thread, th);
        } finally {
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, th);
            }
        }
    }

    CrashHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.defaultHandler = uncaughtExceptionHandler;
    }
}
