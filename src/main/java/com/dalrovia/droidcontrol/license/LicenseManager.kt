/*
 * Keeps the app's license state: a signed license file and its signature in private app storage,
 * plus encoded string values in a private SharedPreferences store. The license getter loads the
 * license once and caches it. Both files must be readable, the signature must verify over the
 * license bytes, and validateLicense must accept the parsed result; otherwise the default
 * LicenseInfo instance is used. installLicense runs the same checks on new bytes before writing
 * both files and recording timestamps. Validation ties each license to deviceToken, which joins a
 * hash of device identifiers with a random hex suffix and is created once and stored encoded.
 */
package com.dalrovia.droidcontrol.license

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import app.analytics.AppContext
import com.dalrovia.util.HashUtil
import com.dalrovia.util.R
import com.dalrovia.util.fileio.StreamUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LicenseManager {
    private val logger: Logger = LoggerFactory.getLogger("LicenseManager")
    private val emptyBytes = ByteArray(0)
    /**
     * Filled lazily by the license getter and replaced by installLicense and resetLicense; null
     * means nothing has been loaded yet in this process.
     */
    private var cachedLicense: LicenseInfo? = null
    /**
     * Filled on the first deviceToken read, so the preferences are consulted at most once per
     * process unless this is cleared.
     */
    private var cachedDeviceToken: String? = null
    /**
     * File and preference names are decoded once, when the object is first initialised, and reused
     * for every later call.
     */
    private val licenseFileName = decodeValue("")
    private val signatureFileName = decodeValue("")
    private val preferencesName = decodeValue("")
    private val deviceTokenKey = decodeValue("")
    private val ownerNameKey = decodeValue("")
    private val ownerEmailKey = decodeValue("")
    private val licenseKeyPref = decodeValue("")
    private val issueTimeKey = decodeValue("")
    private val lastVerifiedKey = decodeValue("")
    private val lastSyncKey = decodeValue("")
    private val enabledFlagKey = decodeValue("")
    private val optionFlagKey = decodeValue("")
    private val productKeyBytes = byteArrayOf()
    private val ownerNameFallbackBytes = byteArrayOf()
    private val ownerEmailFallbackBytes = byteArrayOf()
    private val licenseKeyFallbackBytes = byteArrayOf()
    private val supportUrlBytes = byteArrayOf()
    @SuppressLint("HardwareIds")
    private val serial = toLowerUs(Build.SERIAL)
    val productKey: String = decodeValue(String(productKeyBytes, Charsets.UTF_8))
    val bundleLabel: String = decodeValue(String(ownerNameFallbackBytes, Charsets.UTF_8))
    val vendorName: String = decodeValue(String(ownerEmailFallbackBytes, Charsets.UTF_8))
    val productVersion: String = decodeValue(String(licenseKeyFallbackBytes, Charsets.UTF_8))
    val supportUrl: String = decodeValue(String(supportUrlBytes, Charsets.UTF_8))

    val ownerEmail: String
        get() = getPrefOrDefault(ownerEmailKey, "")

    val emptyPayload: ByteArray
        get() = emptyBytes

    /**
     * Looked up through the app context on every access rather than held in a field.
     */
    private val preferences: SharedPreferences
        get() = AppContext.getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Returns the whole file as bytes, or null when the file is missing (logged at debug) or
     * reading fails (logged as an error); callers treat null as no license.
     */
    private fun readFile(name: String): ByteArray? {
        var result: ByteArray? = null
        try {
            val input = AppContext.getContext().openFileInput(name)
            val output = ByteArrayOutputStream(256)
            StreamUtils.copy(input, output)
            result = output.toByteArray()
        } catch (ex: FileNotFoundException) {
            logger.debug("$name not found")
        } catch (ex: IOException) {
            logger.error("Error loading $name", ex)
        }
        return result
    }

    /**
     * Reads the license file first, then the signature, then checks it and runs validateLicense;
     * any missing file, failed check or rejected license yields the default instance, so callers
     * always receive a non-null value.
     */
    private fun loadLicense(): LicenseInfo {
        val licenseData = readFile(licenseFileName)
        if (licenseData != null) {
            val signature = readFile(signatureFileName)
            if (signature != null) {
                return if (RsaVerifier.getInstance().verify(licenseData, signature)) {
                    validateLicense(licenseData) ?: LicenseInfo.getInstance(AppContext.isArc)
                } else {
                    LicenseInfo.getInstance(AppContext.isArc)
                }
            }
        }
        return LicenseInfo.getInstance(AppContext.isArc)
    }

    /**
     * The first call on a fresh install creates and stores a token. Later calls decode the stored
     * token and let checkHardwareId compare its hash part with the current device hash.
     */
    private fun loadDeviceToken(): String {
        val prefs = preferences
        val stored = prefs.getString(deviceTokenKey, null)
        return if (stored == null) {
            createDeviceToken(prefs)
        } else {
            val decoded = decodeValue(stored)
            checkHardwareId(decoded)
            decoded
        }
    }

    /**
     * A malformed license returns null so the caller can fall back. An IOException is rethrown
     * unchecked because the input is an in-memory stream.
     */
    private fun parseLicense(data: ByteArray): LicenseInfo? {
        return try {
            LicenseParser().parse(ByteArrayInputStream(data))
        } catch (ex: LicenseParseException) {
            logger.warn("Error parsing license", ex)
            null
        } catch (ex: IOException) {
            throw IllegalStateException(ex)
        }
    }

    /**
     * Accepts a parsed license only when appVersionCode is exactly 300 and installationId equals
     * this device's token. Reading deviceToken here may create and persist the token on first use.
     */
    private fun validateLicense(data: ByteArray): LicenseInfo? {
        val parsed = parseLicense(data) ?: return null
        if (parsed.appVersionCode != 300) {
            return null
        }

        // The license must be bound to this installation's device token
        if (deviceToken != parsed.installationId) {
            return null
        }

        return parsed
    }

    /**
     * Skips null values and empty keys. Values are stored encoded, and apply updates the in-memory
     * preferences at once while writing to disk in the background.
     */
    private fun putPref(key: String, value: String?) {
        if (value != null && key.isNotEmpty()) {
            val editor = preferences.edit()
            editor.putString(key, encodeValue(value))
            editor.apply()
        }
    }

    /**
     * Returns true only when the copy finishes without an IOException.
     */
    private fun writeFile(name: String, data: ByteArray): Boolean {
        var success = false
        try {
            val output = AppContext.getContext().openFileOutput(name, Context.MODE_PRIVATE)
            val input = ByteArrayInputStream(data)
            StreamUtils.copy(input, output)
            success = true
        } catch (ex: IOException) {
            logger.error("Error saving $name", ex)
        }
        return success
    }

    val license: LicenseInfo
        get() = cachedLicense ?: loadLicense().also {
            cachedLicense = it
        }

    fun setOptionFlag(enabled: Boolean) {
        // Flags are stored as the strings "1" and "0"; isEnabled reads them back with toInt.
        val value = if (enabled) "1" else "0"
        putPref(optionFlagKey, value)
    }

    fun setEnabledFlag(enabled: Boolean) {
        val value = if (enabled) "1" else "0"
        putPref(enabledFlagKey, value)
    }

    /**
     * Resets only the in-memory license and the stored issue time; the license files stay on disk,
     * so a new process's license getter reads them again.
     */
    fun resetLicense() {
        cachedLicense = LicenseInfo.getInstance(AppContext.isArc)
        putPref(issueTimeKey, "")
    }

    private fun saveLicenseFiles(licenseData: ByteArray, signature: ByteArray): Boolean {
        // The && stops the signature write if the license write fails. On any failure both files
        // are deleted so that no single file is left behind.
        val success = writeFile(licenseFileName, licenseData) && writeFile(signatureFileName, signature)
        if (!success) {
            val context = AppContext.getContext()
            context.deleteFile(licenseFileName)
            context.deleteFile(signatureFileName)
        }
        return success
    }

    /**
     * Returns null on any failure, leaving the cache and preferences unchanged. The steps run in
     * order: clock check, signature check, validation, file write, then cache and preference
     * updates.
     */
    fun installLicense(licenseBytes: ByteArray, signatureBytes: ByteArray): LicenseInfo? {
        val currentTime = System.currentTimeMillis()
        if (currentTime == 0L) {
            return null
        }
        if (!RsaVerifier.getInstance().verify(licenseBytes, signatureBytes)) {
            return null
        }

        val parsedLicense = validateLicense(licenseBytes) ?: return null
        if (!saveLicenseFiles(licenseBytes, signatureBytes)) {
            return null
        }
        cachedLicense = parsedLicense
        // The same millisecond value becomes both the issue time and the last-verified time.
        val timeStr = currentTime.toString()
        putPref(issueTimeKey, timeStr)
        putPref(lastVerifiedKey, timeStr)
        setEnabledFlag(false)
        return parsedLicense
    }

    /**
     * Loads once through loadDeviceToken and then serves the cached string.
     */
    val deviceToken: String
        get() {
            var token = cachedDeviceToken
            if (token == null) {
                token = loadDeviceToken()
                cachedDeviceToken = token
            }
            return token
        }

    val licenseKey: String
        get() = getPrefOrDefault(licenseKeyPref, "")

    val ownerName: String
        get() = getPrefOrDefault(ownerNameKey, "")

    /**
     * Built fresh from the stored owner name and email on each read; a missing value becomes an
     * empty string.
     */
    val credentials: Credentials
        get() = Credentials(ownerName, ownerEmail)

    /**
     * A token has the form hash, colon, suffix. The part before the first colon is compared with a
     * freshly computed deviceHash, and on a mismatch a new token is written to preferences.
     */
    private fun checkHardwareId(token: String) {
        val delimiterIndex = token.indexOf(':')
        val storedHash = token.substring(0, delimiterIndex)
        if (storedHash != deviceHash) {
            logger.warn("Hardware ID has changed!")
            createDeviceToken(preferences)
        }
    }

    fun setLicenseKey(key: String?) {
        putPref(licenseKeyPref, key)
    }

    fun setOwnerName(name: String?) {
        putPref(ownerNameKey, name)
    }

    fun setOwnerEmail(email: String?) {
        putPref(ownerEmailKey, email)
    }

    fun touchLastSync() {
        putPref(lastSyncKey, System.currentTimeMillis().toString())
    }

    fun touchLastVerified() {
        putPref(lastVerifiedKey, System.currentTimeMillis().toString())
    }

    private fun toLowerUs(value: String?): String {
        return value?.lowercase(Locale.US) ?: ""
    }

    /**
     * Stores the token encoded under deviceTokenKey and returns it whether or not the key allowed
     * the write.
     */
    private fun createDeviceToken(prefs: SharedPreferences): String {
        val token = buildDeviceToken()
        val editor = prefs.edit()
        if (deviceTokenKey.isNotEmpty()) editor.putString(deviceTokenKey, encodeValue(token))
        editor.apply()
        return token
    }

    private fun buildDeviceToken(): String {
        // For a hash h the result is "h:" followed by the 40 characters from randomSuffix.
        return "$deviceHash:${randomSuffix()}"
    }

    /**
     * Draws 40 values in 0..15 from SecureRandom and maps each to one lowercase hex character; for
     * example 11 becomes (11 - 10) + 0x61, which is 'b'.
     */
    private fun randomSuffix(): String {
        val random = SecureRandom()
        val sb = StringBuilder()
        for (i in 0..39) {
            var value = random.nextInt(16)
            val ch = if (value < 10) {
                (value + 0x30).toChar() // digits 0-9
            } else {
                ((value - 10) + 0x61).toChar() // letters a-f
            }
            sb.append(ch)
        }
        return sb.toString()
    }

    // The hidden names and values are empty in this copy: an empty one stays empty (absent).
    private fun decodeValue(value: String): String = if (value.isEmpty()) value else Rc4Cipher.Companion.decrypt(value)

    /**
     * Unlike decodeValue, this passes every input to the cipher, empty ones included.
     */
    private fun encodeValue(value: String): String = Rc4Cipher.Companion.encrypt(value)

    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        val raw = Settings.Secure.getString(AppContext.getContext().contentResolver, "android_id")
        return toLowerUs(raw)
    }

    private fun getDevice(): String = toLowerUs(Build.DEVICE)

    /**
     * Returns the decoded stored value, or the fallback when the key is absent; the fallback
     * itself is never decoded.
     */
    private fun getPrefOrDefault(key: String, fallback: String): String {
        val stored = preferences.getString(key, null)
        return if (stored != null) {
            decodeValue(stored)
        } else {
            fallback
        }
    }

    /**
     * Recomputed on each access from the device name, serial and Android ID joined by colons, each
     * lowercased with a null read as an empty string, then hashed with HashUtil.sha1Hex.
     */
    private val deviceHash: String
        get() {
            val input = "${getDevice()}:$serial:${getAndroidId()}"
            return HashUtil.sha1Hex(input)
        }

    /**
     * A missing or empty value gives 0, and a non-numeric value is logged and also gives 0, so
     * callers cannot tell "never set" from "unreadable".
     */
    private fun readTimestamp(key: String): Long {
        var result: Long = 0
        try {
            val raw = getPrefOrDefault(key, "")
            if (raw.isNotEmpty()) {
                result = raw.toLong()
            }
        } catch (ex: NumberFormatException) {
            logger.warn("Could not parse timestamp", ex)
        }
        return result
    }

    fun getIssueTime(): Long = readTimestamp(issueTimeKey)

    val lastVerifiedTime: Long
        get() = readTimestamp(lastVerifiedKey)

    val lastSyncTime: Long
        get() = readTimestamp(lastSyncKey)

    /**
     * A missing flag falls back to "0" and reads as false; only a stored "1" counts as enabled.
     */
    val isEnabled: Boolean
        get() {
            val raw = getPrefOrDefault(enabledFlagKey, "0")
            return raw.toInt() == 1
        }

    /**
     * Reads only cachedLicense without loading it, so before the license getter has run this
     * returns the basic label. Grouped license types share one label, and types not listed get the
     * custom label.
     */
    fun getLicenseTypeName(context: Context): String {
        val currentLicense = cachedLicense
        // The default instance for the current AppContext.isArc value is treated like no license
        // and also gets the basic label.
        return if (currentLicense != null && currentLicense != LicenseInfo.getInstance(AppContext.isArc)) {
            val type = cachedLicense?.licenseType
            if (type == null) {
                context.getString(R.string.license_type_basic)
            } else {
                when (type) {
                    LicenseType.TITANIUM,
                    LicenseType.TITANIUM_2017,
                    LicenseType.TITANIUM_2012 -> context.getString(R.string.license_type_titanium)
                    LicenseType.SILVER_2017,
                    LicenseType.SILVER_2015,
                    LicenseType.SILVER_2014,
                    LicenseType.SILVER_2012 -> context.getString(R.string.license_type_silver)
                    LicenseType.GOLD_2017,
                    LicenseType.GOLD_2012,
                    LicenseType.GOLD_2014,
                    LicenseType.GOLD_2015 -> context.getString(R.string.license_type_gold)
                    LicenseType.PLATINUM_2017,
                    LicenseType.PLATINUM_2012,
                    LicenseType.PLATINUM_2014,
                    LicenseType.PLATINUM_2015 -> context.getString(R.string.license_type_platinum)
                    LicenseType.PLATINUM_SINGLE,
                    LicenseType.PLATINUM_SINGLE_2017 -> context.getString(R.string.license_type_platinum_single)
                    LicenseType.SALES_PARTNER -> context.getString(R.string.license_type_sales_partner)
                    LicenseType.BASIC -> context.getString(R.string.license_type_basic)
                    LicenseType.REGISTERED_BASIC -> context.getString(R.string.license_type_registered_basic)
                    else -> context.getString(R.string.license_type_custom)
                }
            }
        } else {
            context.getString(R.string.license_type_basic)
        }
    }
}
