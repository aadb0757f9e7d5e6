/*
 * Writes a byte array or a string to a file and returns the file it wrote. saveText encodes the
 * string as UTF-8 and hands the bytes to saveFile. saveFile first cleans the file name with
 * TextIO.replaceInvalidChars. It then tries the external app directory if the storage-write
 * permission is granted, and falls back to the internal files directory. Callers use the shared
 * INSTANCE, since the constructor is private.
 */
package com.dalrovia.util;

import android.content.Context;
import android.os.Environment;

import app.analytics.AppContext;
import app.io.plist.TextIO;

import com.dalrovia.util.fileio.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppStorageUtil {
    public static final AppStorageUtil INSTANCE;

    /**
     * The fallback happens only when writeToExternalFile returns null, meaning there is no usable
     * external directory. An IOException thrown while writing the external file propagates instead
     * of falling back to internal storage.
     */
    public final File saveFile(String folderName, String fileName, byte[] data) throws IOException {
        String updatedFileName = TextIO.replaceInvalidChars(fileName);
        if (PermissionHandler.INSTANCE.hasPermission(AppPermission.WRITE_EXTERNAL_STORAGE)) {
            File externalFile = this.writeToExternalFile(folderName, updatedFileName, data);
            if (externalFile != null) {
                return externalFile;
            }
        }

        return this.writeToInternalFile(folderName, updatedFileName, data);
    }

    public final File saveText(String folderName, String fileName, String data) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(byteArrayOutputStream, Charset.forName("UTF-8"));
        writer.write(data);
        // Closing the writer flushes its encoded bytes into the buffer; without it, toByteArray
        // could miss the tail of the text.
        writer.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return this.saveFile(folderName, fileName, bytes);
    }

    private final File writeToInternalFile(String folderName, String fileName, byte[] data) throws IOException {

        Context context = AppContext.getContext();
        File appDirectory = context.getFilesDir();
        File outputDirectory = new File(appDirectory, folderName);
        // If the subfolder is missing and cannot be created, the file goes into the files
        // directory root instead of failing. For example, folder "logs" gives filesDir/logs/name,
        // or filesDir/name if mkdirs fails.
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            logger.warn("Could not create directory " + outputDirectory.getPath());
        } else {
            appDirectory = outputDirectory;
        }

        File file = new File(appDirectory, fileName);
        // FileOutputStream truncates an existing file, so a repeated name overwrites the earlier
        // content.
        FileOutputStream outputStream = new FileOutputStream(file);
        StreamUtils.copy(new ByteArrayInputStream(data), outputStream);
        return file;
    }

    private final File writeToExternalFile(String folderName, String fileName, byte[] data) throws IOException {

        // A null directory means storage is not mounted or the app-name directory could not be
        // created.
        File directory = this.getAppDirectory(folderName);
        if (directory != null) {
            File file = new File(directory, fileName);
            FileOutputStream outputStream = new FileOutputStream(file);
            StreamUtils.copy(new ByteArrayInputStream(data), outputStream);
            return file;
        } else {
            return null;
        }
    }

    private final File getAppDirectory(String folderName) {

        // Returns null unless the external storage state equals "mounted", which makes saveFile
        // use internal storage.
        if (!Intrinsics.areEqual("mounted", Environment.getExternalStorageState())) {
            logger.warn("External storage not mounted.");
            return null;
        } else {
            Context context = AppContext.getContext();
            File mediaDir = context.getExternalFilesDir(null);
            String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            // Files go under externalFilesDir/<app label>/<folderName>, with the label taken from
            // the installed application info.
            File appDirectory = new File(mediaDir, appName);
            // Failing to create the app-label directory returns null. Failing to create the child
            // folder only logs a warning and keeps the app-label directory.
            if (!appDirectory.isDirectory() && !appDirectory.mkdirs()) {
                logger.warn("Error creating output directory " + appDirectory);
                return null;
            } else {
                File childDir = new File(appDirectory, folderName);
                if (!childDir.exists() && !childDir.mkdirs()) {
                    logger.warn("Could not create directory " + childDir.getPath());
                } else {
                    appDirectory = childDir;
                }

                return appDirectory;
            }
        }
    }

    private AppStorageUtil() {
    }

    static {
        INSTANCE = new AppStorageUtil();
    }

    private static final Logger logger = LoggerFactory.getLogger("AppStorageUtil");
}
