/*
 * Picks recent log files under a size budget, packs several of them into a dated zip in the cache
 * directory, and builds the device and settings text for a support email. logFiles chooses the
 * files. getLogUri turns that list into a shareable Uri, zipping through compressLogs when there
 * is more than one file. sendLogEmail attaches the Uri and copies the message text to the
 * clipboard when no mail app accepts the intent. ListFileFilter limits the zip to exactly the
 * chosen paths.
 */
package com.dalrovia.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import app.analytics.AppContext
import app.profile.AppSettings
import app.profile.model.DisplayDensity
import app.profile.model.Platform
import com.dalrovia.util.zip.EntryFilter
import com.dalrovia.util.zip.ZipPacker
import org.slf4j.LoggerFactory
import org.slf4j.impl.AndroidLogger
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Logging utilities.
 */
class LogUtil {
  companion object LogHelper {
    private val logger = LoggerFactory.getLogger("LogUtil")
    /**
     * Locale.US keeps the date stamp in the zip name in ASCII digits, whatever the device locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Resolved once, when the companion is first used, so that first use goes through
     * AppContext.getContext and can wait for init.
     */
    private val appName: String = with(AppContext.getContext()) { getString(applicationInfo.labelRes) }

    private fun currentDateStamp(): String {
      return dateFormat.format(Date())
    }

    private fun hasArchiveExtension(file: File): Boolean {
      val lowerCaseName = file.name.lowercase()
      return lowerCaseName.endsWith(".gz") || lowerCaseName.endsWith(".zip")
    }

    val logFiles: List<File>
      get() {
        // The budget is 5 MiB, that is 5,242,880 bytes of estimated compressed size.
        val availableSpace = 5L * 1024 * 1024

        // Newest first: the log files come sorted by name, which is oldest first.
        val allLogFiles = AndroidLogger.getAllLogFiles().reversed()
        val recentLogFiles = mutableListOf<File>()

        var usedSpace = 0L
        for (file in allLogFiles) {
          // Archives count at full size; plain text files are estimated at a fifth of their size once compressed.
          usedSpace += if (hasArchiveExtension(file)) file.length() else file.length() / 5

          // The file that pushes the total past the budget is left out, and so is every file after
          // it. For example, a 15 MiB text file (counted as 3 MiB) followed by a 3 MiB .gz keeps
          // only the text file. Newer files always win.
          if (usedSpace > availableSpace) break

          recentLogFiles += file
        }

        // Newest first; empty when the newest file alone is over the budget.
        return recentLogFiles
      }

    @Throws(IOException::class)
    fun getLogUri(logDirectory: File, logFiles: List<File>): Uri? {
      // A single file is shared as it is, without zipping.
      if (logFiles.size == 1) return UiUtil.getShareUri(logFiles[0])

      // Built from the app label and the yyyy-MM-dd stamp, so every call on the same day uses the
      // same file name.
      val zipFileName = appName + "-" + currentDateStamp() + ".zip"
      val zipFile = File(File(AppContext.getContext().cacheDir, AppContext.getContext().getString(R.string.log_cache_dir)), zipFileName)
      val parentDir = zipFile.parentFile
      if (parentDir != null && !parentDir.isDirectory) {
        if (!parentDir.mkdirs()) {
          LogUtil.logger.error("Error creating directory " + parentDir)
          // Null tells the caller there is nothing to share; no zip is attempted.
          return null
        }
      }

      LogHelper.compressLogs(logDirectory, logFiles, zipFile)
      return UiUtil.getShareUri(zipFile)
    }

    fun buildSupportMessage(context: Context, versionName: String): String {
      // The intro, then two blank lines, then the version label with the device info appended
      // right after it and no separator.
      return context.getString(R.string.support_intro) +
        "\n\n\n" +
        context.getString(R.string.version_label) +
        buildDeviceInfo(versionName)
    }

    private fun compressLogs(logDirectory: File, logFiles: List<File>, zipFile: File) {
      LogUtil.logger.info("Compressing log files...")

      val packer = ZipPacker()

      packer.setEntryFilter(ListFileFilter(logFiles))
      packer.setCompressionMethod(ZipOutputStream.DEFLATED)
      packer.zipDirectoryToFile(logDirectory, zipFile)

      LogUtil.logger.info("Compressed log files to " + zipFile.length() + " bytes.")
    }

    fun copyToClipboard(activity: Activity, logText: String) {
      val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = ClipData.newPlainText("Sample App log", logText)
      clipboard.setPrimaryClip(clip)
    }

    fun sendLogEmail(activity: Activity, versionName: String, logFileUri: Uri, message: String) {
      // Read fresh from the context here, not from the appName field.
      val appName = LogHelper.getAppName()
      val subject = String.format("%s Android %s log", appName, versionName)
      val intent = IntentUtil.INSTANCE.createEmailIntent(subject, message, "support@sample-app.example", logFileUri,
        "message/rfc822")

      try {
        activity.startActivity(intent)
      } catch (ignore: ActivityNotFoundException) {
        // Only the message text is copied; the log Uri goes nowhere on this path.
        UiUtil.showToast(activity, activity.getString(R.string.error_could_not_find_mail_app), Toast.LENGTH_LONG)
        copyToClipboard(activity, message)
      }
    }

    /**
     * Seven lines, each ending in a newline; the density line maps densityDpi to a DisplayDensity
     * name.
     */
    fun buildDeviceInfo(versionName: String): String {
      return getAppName() + " version: " + versionName + "\n" +
        "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
        "Platform: " + Platform.ANDROID.name + " " + Build.VERSION.RELEASE + "\n" +
        "Display size: " + DeviceUtil.INSTANCE.deviceType.name + "\n" +
        "Display density: " + DisplayDensity.fromDpi(AppContext.resources.displayMetrics.densityDpi)
        .name + "\n" +
        "Packets per second: " + AppSettings.CACHED.packetsPerSecond + "\n" +
        "Wait for confirmation: " + AppSettings.CACHED.isWaitForConfirmation.toString() + "\n"
    }

    private fun getAppName(): String {
      return with(AppContext.getContext()) { getString(applicationInfo.labelRes) }
    }

    private class ListFileFilter(private val logFiles: List<File>) : EntryFilter {
      override fun shouldStore(file: File): Boolean {
        // True for every file whose name does not end in .gz or .zip, ignoring case.
        return !hasArchiveExtension(file)
      }

      override fun shouldInclude(file: File): Boolean {
        // Matches on the exact path string, so the same file reached through a different path,
        // relative against absolute, is left out.
        return logFiles.any { it.path == file.path }
      }
    }
  }
}
