/*
 * Chooses the file that log lines go to and keeps the logs directory bounded. getLogFile reuses
 * the current LogFile until the date reaches the end of its day or the file is full or gone. It
 * then opens the next date-and-sequence file, writes the app-info line and, if history management
 * is on, queues cleanup on a single-thread executor. Cleanup deletes all but the newest 200 log
 * files and gzips all but the newest three plain ones. Cleanup, reading recent entries and
 * deleting everything each hold logHistoryLock, and files are ordered by name throughout.
 */
package org.slf4j.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class LogRotate
{
    private static final String DIR_LOGS = "logs";
    private static final String DOT_LOG = ".log";
    private static final String DOT_LOG_GZ = ".log.gz";
    /**
     * 6291456 bytes is 6 MiB; a file at or above this size counts as full and is never chosen for
     * new entries.
     */
    private static final long MAX_FILE_SIZE = 6291456L;
    private static final int MAX_LOG_FILE_COUNT = 200;
    private static final int MAX_UNCOMPRESSED_LOG_FILE_COUNT = 3;
    private static final long MILLIS_PER_DAY = 86400000L;
    private static final String TAG = "LogRotate";
    public static final Companion Companion;
    private static final SimpleDateFormat dateFormat;
    private static final FileFilter LOG_FILE_FILTER_ALL;
    private static final FileFilter LOG_FILE_FILTER_UNCOMPRESSED;
    private final String appInfo;
    private final Context context;
    
    private LogFile currentLogFile;
    /**
     * Window of the current file in epoch millis: the start is local midnight of its date, and the
     * end, 24 hours later, is exclusive.
     */
    private long currentValidityEnd;
    private long currentValidityStart;
    private final ExecutorService executor;
    private final boolean manageLogHistory;
    /**
     * Separate from the instance monitor, so a background cleanup does not block getLogFile from
     * handing out files.
     */
    private final Object logHistoryLock;
    
    static {
        Companion = new Companion();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        LOG_FILE_FILTER_ALL = AllLogFilesFilter.INSTANCE;
        LOG_FILE_FILTER_UNCOMPRESSED = UncompressedLogFilesFilter.INSTANCE;
    }
    
    public LogRotate(final Context context, final boolean manageLogHistory, final String appInfo) {
        this.manageLogHistory = manageLogHistory;
        this.appInfo = appInfo;
        this.executor = Executors.newSingleThreadExecutor();
        this.logHistoryLock = new Object();
        final Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
    }
    
    private final void asyncProcessOldLogFiles() {
        // Runs on the single worker thread, so cleanups queued by successive new files run one
        // after another, in order.
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                LogRotate.this.processOldLogFiles();
            }
        });
    }
    
    private final void compressLogFile(final File file) throws IOException {
        final File compressedFile = this.getCompressedFile(file);
		
        Log.i("LogRotate", "Compressing log file " + file.getName());
		
        try (final InputStream inputStream = new FileInputStream(file)) {
            // Writes the .gz beside the source; the try block closes the input stream, while the
            // gzip stream is closed only after a complete copy.
            final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(compressedFile));
            ByteStreamsKt.copyTo(inputStream, gzipOutputStream, 8192);
            gzipOutputStream.flush();
            gzipOutputStream.close();
        }
        catch (IOException ex) {
            // A partial .gz is deleted if possible before rethrowing, so the original .log is
            // kept.
            if (compressedFile.exists() && !compressedFile.delete()) {
                Log.w("LogRotate", "Error deleting " + compressedFile.getName() + " after compression failed!");
            }
            throw ex;
        }
        // The archive keeps the source's modification time, and the original is deleted only after
        // compression has succeeded.
        compressedFile.setLastModified(file.lastModified());
        Log.i("LogRotate", "Compressed file from " + file.length() + " to " + compressedFile.length() + " bytes.");
        this.deleteLogFile(file);
    }
		
		private void compressOldLogFiles()
        {
                        List<File> oldFiles;
            try
            {
                // Leaves the three newest plain files by name untouched; with five .log files, the
                // two oldest are compressed.
                oldFiles = this.removeTail(this.getUncompressedLogFiles(), 3);
                if (!oldFiles.isEmpty())
                {
                    Log.i("LogRotate", "Compressing old log files.");
                    for (File file : oldFiles)
                    {
                        String name = file.getName();
                        // Guards getCompressedFile, which throws for any other suffix.
                        if (StringsKt.endsWith(name, ".log", false))
                            this.compressLogFile(file);
                    }
                }
            }
            catch (IOException ex)
            {
                // A failed compression stops the rest for this run; those files stay .log and so
                // are picked up again by the next cleanup.
                Log.w("LogRotate", "Error compressing old log files", ex);
            }
        }
    
    private final void deleteLogFile(final File file) {
        Log.i("LogRotate", "Deleting log file " + file.getName());
        if (!file.delete()) {
            Log.w("LogRotate", "Error deleting log file " + file.getName());
        }
    }
    
    private final void deleteOldLogFiles() {
        try {
            // getAllLogFiles() may throw an undeclared IOException; this keeps the catch below legal.
            if (false) {
                throw (IOException) null;
            }
            List<File> allLogFiles = this.getAllLogFiles();
            // Drops the newest 200 files by name from the list, leaving only older ones to delete;
            // 205 files means the five oldest go.
            allLogFiles = this.removeTail(allLogFiles, 200);
            if (allLogFiles.isEmpty()) {
                return;
            }
            Log.i("LogRotate", "Deleting old log files.");
            final Iterator<File> iterator = allLogFiles.iterator();
            while (iterator.hasNext()) {
                this.deleteLogFile(iterator.next());
            }
        }
        catch (IOException ex) {
            Log.w("LogRotate", "Error deleting old log files", ex);
        }
    }
    
    private final File getBackingFile(final Date date) {
        final File logsDirectory = this.getLogsDirectory();
        final String format = LogRotate.dateFormat.format(date);
        int n = 0;
        while (true) {
            final int next = n + 1;
            // Names run <yyyy-MM-dd>-00.log, -01, -02 and so on. The first name that doesn't exist
            // yet or is still under 6 MiB is chosen, so a restart on the same day appends to a
            // partly filled file.
            final String fileName = String.format(Locale.US, "%s-%02d%s", Arrays.copyOf(new Object[] { format, n, ".log" }, 3));
            final File file = new File(logsDirectory, fileName);
            if (!file.exists() || !this.isFull(file)) {
                return file;
            }
            n = next;
        }
    }
    
    private final File getCompressedFile(final File file) {
        final String absolutePath = file.getAbsolutePath();
        if (!StringsKt.endsWith(absolutePath, ".log", false)) {
            throw new IllegalArgumentException(absolutePath);
        }
        // Cuts the four-character .log suffix and adds .log.gz, so a.log becomes a.log.gz in the
        // same directory.
        final String substring = absolutePath.substring(0, absolutePath.length() - 4);
        return new File(substring + ".log.gz");
    }
    
    private final List<File> getLogFiles(final FileFilter fileFilter) {
        List<File> list = null;
        // listFiles yields null when the directory can't be listed, which becomes an empty list.
        final File[] listFiles = this.getLogsDirectory().listFiles(fileFilter);
        if (listFiles != null) {
            Arrays.sort(listFiles, LogFileNameComparator.INSTANCE);
            list = CollectionsKt.listOf((File[]) Arrays.copyOf(listFiles, listFiles.length));
		}
        if (list != null) {
            return list;
        }
        list = Collections.emptyList();
        return list;
    }
    
    private final File getLogsDirectory() {
        try {
            File filesDir;
            // From API 29 the app-specific external files directory is used, before that the
            // shared external storage root; either one must exist and be writable.
            if (Build.VERSION.SDK_INT >= 29) {
                filesDir = this.context.getExternalFilesDir(null);
            }
            else {
                filesDir = Environment.getExternalStorageDirectory();
            }
            File file;
            if (filesDir == null || !filesDir.canWrite()) {
                throw new IOException("Can't write to external storage");
            }
            // Logs live in <base>/<application label>/logs, created on first use; failures surface
            // as an IOException thrown without declaration.
            filesDir = new File(filesDir, this.context.getString(this.context.getApplicationInfo().labelRes));
            file = new File(filesDir, "logs");
            if (!file.isDirectory() && !file.mkdirs()) {
                throw new IOException("Couldn't create logs directory");
            }
            return file;
        }
        catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }
    
    private final List<File> getUncompressedLogFiles() {
        return this.getLogFiles(LogRotate.LOG_FILE_FILTER_UNCOMPRESSED);
    }
    
    private final boolean isFull(final File file) {
        return file.length() >= 6291456L;
    }
    
    private final boolean isNeedNewLogFile(final Date date) {
        // Dates earlier than the current window's start throw, so log times must not go back
        // before the current file's midnight.
        if (date.getTime() < this.currentValidityStart) {
            throw new IllegalArgumentException();
        }
        boolean result;
        // Reaching the window end or having no file forces a new one; otherwise only a full file
        // does.
        if (date.getTime() >= this.currentValidityEnd) {
            result = true;
        }
        else if (this.currentLogFile == null) {
            result = true;
        }
        else {
            if (this.isFull(this.currentLogFile.getFile())) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Current log file is full: ");
                sb.append(this.currentLogFile.getFile().getName());
                Log.i("LogRotate", sb.toString());
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }
    
    // Keeps only the last n lines of the file.
    private final Deque<String> loadTail(final File file, final int n) {
        final ArrayDeque<String> arrayDeque = new ArrayDeque<String>(512);
        final BufferedReader open = this.open(file);
        Throwable cause = null;
        try {
            while (true) {
                final String s;
                try {
                    s = open.readLine();
                }
                catch (IOException ex) {
                    // A read error ends reading early and keeps the lines gathered so far.
                    Log.w("LogRotate", "Error reading log file " + file, ex);
                    break;
                }
                if (s == null) {
                    break;
                }
                arrayDeque.addLast(s);
                // Holds at most n lines: with n = 2 and lines a, b, c, adding c makes three, so a
                // is removed, leaving b and c.
                if (arrayDeque.size() <= n) {
                    continue;
                }
                arrayDeque.removeFirst();
            }
        }
        catch (Throwable t) {
            cause = t;
            throw t;
        }
        finally {
            // Always closes the reader; if an error is already propagating, a close failure is
            // attached to it rather than replacing it.
            CloseableKt.closeFinally(open, cause);
        }
        return arrayDeque;
    }
    
    private final boolean logFileExists() {
        return this.currentLogFile != null && this.currentLogFile.getFile().exists();
    }
    
    private final BufferedReader open(final File file) {
        try {
            InputStream inputStream = new FileInputStream(file);
            final String name = file.getName();
            // .log.gz files are unzipped while reading, so both kinds are read alike, using the
            // platform default charset.
            if (StringsKt.endsWith(name, ".log.gz", false)) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return new BufferedReader(new InputStreamReader(inputStream));
        }
        catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }
    
    private final void prepend(final Deque<String> deque, final Deque<String> older, final int n) {
        while (!older.isEmpty()) {
            // Moves lines from the back of the older chunk to the front of those already
            // collected, keeping chronological order, until n is reached.
            deque.addFirst(older.removeLast());
            if (deque.size() == n) {
                break;
            }
        }
    }
    
    private final void processOldLogFiles() {
        synchronized (this.logHistoryLock) {
            // Deleting first means files about to be removed are not compressed beforehand.
            this.deleteOldLogFiles();
            this.compressOldLogFiles();
        }
    }
    
    private final <T> List<T> removeTail(final List<? extends T> list, final int i) {
        final int size = list.size();
        List<T> result;
        if (size > i) {
            // Returns a view of the first size - i elements, so size 5 and i = 3 give elements 0
            // and 1; i or fewer elements give an empty list.
            result = (List<T>)list.subList(0, size - i);
        }
        else {
            final List<T> empty = Collections.emptyList();
            result = empty;
        }
        return result;
    }
    
    public final synchronized void deleteAllLogFiles() {
        Log.i("LogRotate", "Deleting all log files.");
        // Holding logHistoryLock keeps a cleanup from running meanwhile. The current LogFile stays
        // set, but its file no longer exists, so the next getLogFile starts a new one.
        synchronized (this.logHistoryLock) {
            final Iterator<File> iterator = this.getAllLogFiles().iterator();
            while (iterator.hasNext()) {
                this.deleteLogFile(iterator.next());
            }
        }
    }
    
    public final List<File> getAllLogFiles() {
        return CollectionsKt.toList(this.getLogFiles(LogRotate.LOG_FILE_FILTER_ALL));
    }
    
    /**
     * An n of 0 or less means no limit. Files are read newest first, so later (older) files
     * only supply the lines still missing, placed in front of those already loaded. Reading
     * stops once n lines are collected, and no files yields an empty list.
     */
    public final List<String> getLastLogEntries(int n) {
        if (n <= 0) {
            n = Integer.MAX_VALUE;
        }
        Log.i("LogRotate", "getLastLogEntries(" + n + ")");
		List<File> list;
        synchronized (this.logHistoryLock) {
            list = this.getAllLogFiles();
            // Already sorted by name, oldest first.
            CollectionsKt.reverse(list);
			
			Iterator<?> iterator = list.iterator();
            ArrayDeque<String> arrayDeque = null;
            while (iterator.hasNext()) {
				final File file = (File)iterator.next();
                Log.d("LogRotate", "Loading " + file.getName());
                if (arrayDeque == null) {
                    arrayDeque = (ArrayDeque<String>)this.loadTail(file, n);
                    Log.d("LogRotate", "Loaded " + arrayDeque.size() + " lines");
                }
                else {
                    // With n = 100 and 60 lines from the newest file, the next file is asked for
                    // its last 40 lines.
                    final ArrayDeque<String> tail = (ArrayDeque<String>)this.loadTail(file, n - arrayDeque.size());
                    Log.d("LogRotate", "Loaded " + tail.size() + " lines");
					final ArrayDeque<String> collection = arrayDeque;
                    this.prepend(collection, tail, n);
                }
                // With n at Integer.MAX_VALUE the limit is never reached, so every file is read.
                if (arrayDeque.size() == n) {
                    break;
                }
            }
            List<String> empty;
            if (arrayDeque == null) {
                empty = Collections.emptyList();
            }
            else {
                
				// Copies the lines into an ArrayList, so the result no longer depends on the
				// deque.
				ArrayList<String> s = new ArrayList<String>(arrayDeque);
                empty = s;
            }
            return empty;
        }
    }
    
    public final synchronized LogFile getLogFile(final Date date) {
        // A new file is needed when none is open, its file was deleted, the day has ended, or it
        // is full.
        if (!this.logFileExists() || this.isNeedNewLogFile(date)) {
            Log.i("LogRotate", "Creating new LogFile");
            final File backingFile = this.getBackingFile(date);
            Log.d("LogRotate", "Backing file: " + backingFile.getPath());
            final LogFile currentLogFile = new LogFile(backingFile);
            // Every new file starts with the app-info text at info level under the tag AppInfo.
            currentLogFile.log(date, "AppInfo", 4, this.appInfo, null);
            this.currentLogFile = currentLogFile;
            this.currentValidityEnd = (this.currentValidityStart = Companion.getValidityStart(date)) + 86400000L;
            Log.d("LogRotate", "Valid from " + this.currentValidityStart + " until " + this.currentValidityEnd);
            if (this.manageLogHistory) {
                // Cleanup is queued only when switching to a new file, not on every call.
                this.asyncProcessOldLogFiles();
            }
        }
        final LogFile logFile = this.currentLogFile;
        return logFile;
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
        
        /**
         * Clears hour of day, minute, second and millisecond (fields 11 to 14) in the default time
         * zone, giving local midnight of the same day.
         */
        private final long getValidityStart(final Date time) {
            final Calendar instance = GregorianCalendar.getInstance(Locale.US);
            instance.setTime(time);
            instance.set(11, 0);
            instance.set(12, 0);
            instance.set(13, 0);
            instance.set(14, 0);
            return instance.getTimeInMillis();
        }
    }
}
