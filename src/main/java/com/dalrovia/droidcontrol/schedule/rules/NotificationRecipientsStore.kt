/*
 * Keeps notification recipients both in an in-memory list and as JSON files in the app's private
 * notificationRecipients directory. The constructor creates the directory if needed and loads
 * every file into the list. storeRecipientData and removeRecipientData parse raw JSON bytes into a
 * RecipientInfo. Storing writes a new file; for a push recipient with an old device token, it also
 * replaces the recipient holding that token in RuleManager and deletes that recipient's file.
 * Removal finds the file by scanning the directory for the matching token, because file names come
 * from a hash of the JSON rather than from the token.
 */
package com.dalrovia.droidcontrol.schedule.rules

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import app.analytics.AppContext
import com.dalrovia.droidcontrol.schedule.PushRecipientInfo
import com.dalrovia.droidcontrol.schedule.RecipientInfo
import com.dalrovia.util.HashUtil
import com.dalrovia.util.fileio.FileUtils
import com.dalrovia.util.fileio.StreamUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import org.slf4j.LoggerFactory

class NotificationRecipientsStore : ProfileTextReader() {

    private val recipients: MutableList<RecipientInfo>
    private val storageDir: File

    init {
        recipients = ArrayList()

        storageDir = AppContext.getContext().getDir("notificationRecipients", Context.MODE_PRIVATE)

        if (!storageDir.isDirectory) {
            if (!storageDir.mkdirs()) {
                // Thrown from the constructor, so no store is built without a usable directory.
                throw SchedulerException("Notifications dir cannot be created")
            }
        }

        loadRecipients()
    }

    /**
     * Deletes a recipient file.
     *
     * @return true if the file was successfully deleted.
     */
    private fun deleteRecipientFile(notificationsFile: File, recipient: RecipientInfo): Boolean {
        // RuleManager.removeRecipient is called only when this first delete succeeds; the NIO
        // fallback on API 26 and above returns its own result without that call.
        if (!notificationsFile.delete()) {
            LOG.error("Could not delete NotificationRecipientInfo: " + notificationsFile.path + ".")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return deleteWithNio(notificationsFile)
            }
            return false
        } else {
            RuleManager.removeRecipient(recipient)
            return true
        }
    }

    /**
     * Only PushRecipientInfo entries equal to the argument are removed from the list. The result
     * is true only when a file holding the recipient's token was found and deleted, and a
     * recipient of another type gives false.
     */
    private fun removeOldRecipient(recipient: RecipientInfo): Boolean {
        LOG.debug("Deleting old push recipient info for ${recipient.address}")

        val iter = recipients.iterator()
        while (iter.hasNext()) {
            val storedRecipient = iter.next()
            if (storedRecipient !is PushRecipientInfo) {
                continue
            }

            if (storedRecipient == recipient) {
                iter.remove()

                val fileWithToken = findFileForToken(storedRecipient.deviceToken)
                if (fileWithToken != null) {
                    return deleteRecipientFile(fileWithToken, recipient)
                } else {
                    LOG.error("No file containing the push notification token was found.")
                }
            }
        }

        return false
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun deleteWithNio(file: File): Boolean {
        try {
            Files.delete(file.toPath())
        } catch (e: Exception) {
            LOG.error("Couldn't delete file " + file.path + " using nio.", e)
            return false
        }

        return true
    }

    /**
     * Reads and parses each file in the directory until one holds a push recipient with this
     * token; a malformed file raises SchedulerException from readRecipientFile.
     */
    private fun findFileForToken(token: String): File? {
        storageDir
                .listFiles()?.forEach { file ->
                    val recipient = readRecipientFile(file.name)
                    if (recipient is PushRecipientInfo && recipient.deviceToken == token) {
                        return file
                    }
                }

        return null
    }

    private fun readRecipientFile(filename: String): RecipientInfo? {
        try {
            val notificationsFile = File(storageDir, filename)
            // Anything in the directory that is not a readable file is deleted and yields null, so
            // loadRecipients drops it.
            return if (notificationsFile.isFile && notificationsFile.canRead()) {
                val json = readFile(notificationsFile)
                RecipientInfo.FACTORY.fromJson(json)
            } else {
                LOG.error("Can't read NotificationRecipientInfo $filename")
                if (notificationsFile.delete()) {
                    LOG.debug("Successfully deleted file " + notificationsFile.path)
                } else {
                    LOG.warn("Could not delete file " + notificationsFile.path)
                }
                null
            }
        } catch (e1: org.json.JSONException) {
            // Malformed JSON is rethrown as SchedulerException, which propagates out of
            // loadRecipients and so out of the constructor.
            throw SchedulerException(e1)
        }

    }

    private fun loadRecipients() {
        val files = storageDir.list()
        if (files != null) {
            // The in-list check compares against the list as it was before this addAll.
            recipients.addAll(files
                    .map(this::readRecipientFile)
                    .filterNotNull()
                    .filterNot { it in recipients })
        }
    }

    /**
     * The old recipient is first replaced in RuleManager, then removed from the list and its file
     * deleted; if no stored push recipient has the old token, nothing changes.
     */
    private fun replaceOldToken(recipient: PushRecipientInfo) {
        val oldDeviceToken = recipient.oldDeviceToken
        if (oldDeviceToken != null) {
            LOG.debug("Updating token for push recipient ${recipient.address}")

            val oldRecipient = recipients.filterIsInstance<PushRecipientInfo>()
                    .firstOrNull { it.deviceToken == oldDeviceToken }
            if (oldRecipient != null) {
                RuleManager.replaceRecipient(recipient, oldRecipient)
                removeOldRecipient(oldRecipient)
            } else {
                LOG.warn("Didn't find old token for recipient ${recipient.address}")
            }
        }
    }

    private fun storeRecipient(recipient: RecipientInfo): Boolean {
        try {
            val jsonString = recipient.toJson().toString()
            val bytes = jsonString.toByteArray(charset)

            // A recipient equal to a stored one counts as a duplicate: nothing is written and
            // false is returned.
            if (recipients.contains(recipient)) {
                LOG.warn("NotificationRecipientInfo already exists.")
                return false
            }

            try {
                // The name is the first 8 characters of the MD5 hex of the JSON bytes, so
                // identical JSON always gives the same file name.
                val file = File(storageDir, HashUtil.md5HexBytes(bytes).substring(0, 8) + ".notify")
                val inputStream = ByteArrayInputStream(bytes)
                val fileOutputStream = FileOutputStream(file)
                StreamUtils.copy(inputStream, fileOutputStream)

                LOG.debug("Successfully stored NotificationRecipientInfo for ${recipient.address}")
            } catch (e1: IOException) {
                throw SchedulerException(e1)
            }

            // Added to the list only after the file is written; an IOException becomes
            // SchedulerException and leaves the list unchanged.
            recipients.add(recipient)

            // if a new token was sent, we automatically delete the old one
            if (recipient is PushRecipientInfo) {
                val oldDeviceToken = recipient.oldDeviceToken
                // Elvis binds tighter than the comparison, so a null or empty old token skips the
                // replacement.
                if (oldDeviceToken?.length ?: 0 > 0) {
                    replaceOldToken(recipient)
                }
            }

            return true
        } catch (e: org.json.JSONException) {
            LOG.error("Error formatting rule: " + e.message)
            return false
        }
    }

    fun removeRecipientData(data: ByteArray): Boolean {

        try {
            val json = readStream(ByteArrayInputStream(data))
            val recipient = RecipientInfo.FACTORY.fromJson(json)

            // Any exception, including a SchedulerException raised while scanning files, is logged
            // and reported as false.
            return removeOldRecipient(recipient)
        } catch (e: Exception) {
            LOG.error("Error parsing NotificationRecipientInfo", e)
            return false
        }

    }


    /**
     * Returns the live list itself, so callers see later changes and can modify it.
     */
    fun getRecipients() = recipients

    fun storeRecipientData(data: ByteArray): Boolean {

        try {
            val json = readStream(ByteArrayInputStream(data))
            val recipient = RecipientInfo.FACTORY.fromJson(json)

            // Only JSON parse errors are caught here; a SchedulerException from writing the file
            // propagates to the caller.
            return storeRecipient(recipient)
        } catch (e: org.json.JSONException) {
            LOG.error("Error parsing NotificationRecipientInfo", e)
            return false
        }

    }

    fun clearRecipients() {
        // Removes the directory together with every stored file, recreates it empty, then empties
        // the in-memory list.
        FileUtils.deleteDirectory(storageDir)
        storageDir.mkdirs()
        recipients.clear()
    }

    companion object {

        private val LOG = LoggerFactory.getLogger("NotificationRecipientsStore")
    }
}
