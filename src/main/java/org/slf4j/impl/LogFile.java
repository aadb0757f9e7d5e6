/*
 * Appends formatted lines to one log file through a writer that is opened lazily in append mode
 * with a 1024-character buffer. The synchronized log method formats the timestamp once. It writes
 * the message line, then one tab-prefixed line for each stack-trace line, and flushes in a finally
 * block. When a write fails, the writer is closed and dropped so the next attempt reopens the
 * file, up to three tries in all.
 */
package org.slf4j.impl;

import android.os.Process;
import android.util.Log;

import kotlin.text.StringsKt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public final class LogFile {
    public static final Companion Companion = new Companion();
    private static final int PID = Process.myPid();
    private static final DateFormat timestampFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS", Locale.US);
    private final File file;
    
    private PrintWriter printWriter;

    public LogFile(final File file) {
        this.file = file;
    }

    /**
     * Maps Android priorities 2 to 6 (verbose through error) to one letter, with verbose shown as
     * T; any other value throws.
     */
    private String getLogLevelString(final int n) {
        final String s = "D";
        String level = null;
        switch (n) {
            default: {
                throw new IllegalStateException("Invalid log level: " + n);
            }
            case 2: {
                level = "T";
                break;
            }
            case 3: {
                level = s;
                break;
            }
            case 4: {
                level = "I";
                break;
            }
            case 5: {
                level = "W";
                break;
            }
            case 6: {
                level = "E";
                break;
            }
        }
        return level;
    }

    /**
     * Reuses the open writer; once the field has been cleared, the next call reopens the file for
     * appending, so earlier content is kept. A failure to open is rethrown as the original
     * IOException without being declared.
     */
    private PrintWriter getPrintWriter() {
        try {
            PrintWriter writer;
            if ((writer = this.printWriter) == null) {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(this.file, true), 1024));
                this.printWriter = writer;
            }
            return writer;
        }
        catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    // Tries up to three times, reopening the writer after each failure.
    private void writeLogEntry(final String timestamp, final String tag, final int n, final String message) {
        for (int i = 0; i < 3; ++i) {
            try {
                this.writeLogEntry0(timestamp, tag, n, message);
                return;
            }
            catch (IOException ex) {
                // On the third failure the last error is rethrown instead of retrying.
                if (i == 2) {
                    throw sneakyThrow(ex);
                }
                // Closing can itself try to reopen the file and fail; that is ignored, and nulling
                // the field forces a fresh writer on the next try.
                try {
                    this.getPrintWriter().close();
                }
                catch (Exception ignored) {
                }
                finally {
                    this.printWriter = null;
                }
            }
        }
    }

    private void writeLogEntry0(final String timestamp, final String tag, final int n, final String message) throws IOException {
        final PrintWriter printWriter = this.getPrintWriter();
        final String logLevelString = this.getLogLevelString(n);
        final Thread currentThread = Thread.currentThread();
        final long id = currentThread.getId();
        // Gives lines like "<timestamp>  1234    17 I MyTag: text", with the pid and thread id
        // right-aligned in five columns.
        final String format = String.format(Locale.US, "%s %5d %5d %s %s: %s", Arrays.copyOf(new Object[]{ timestamp, LogFile.PID, id, logLevelString, tag, message }, 6));
        printWriter.println(format);
    }

    public final File getFile() {
        return this.file;
    }

	public final synchronized void log(final Date date, final String tag, final int n, final String message, final Throwable e) {
	
        final String format = LogFile.timestampFormat.format(date);
        try {
            this.writeLogEntry(format, tag, n, message);
            if (e == null) {
                return;
            }
            // Each stack-trace line becomes its own entry with the same timestamp, tag and level.
            final String stackTraceString = Log.getStackTraceString(e);
            final Iterator<String> iterator = StringsKt.split(stackTraceString, new String[] { "\n" }, false, 0).iterator();
            while (iterator.hasNext()) {
                this.writeLogEntry(format, tag, n, "\t" + iterator.next());
            }
        }
        finally {
            // Flushing even after a failed write pushes buffered lines to the file before the lock
            // is released.
            final PrintWriter printWriter = this.printWriter;
            printWriter.flush();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
	
    public static final class Companion
    {
        private Companion() {
            super();
        }
    }
}
