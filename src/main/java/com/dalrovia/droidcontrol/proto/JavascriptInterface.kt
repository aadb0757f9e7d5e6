package com.dalrovia.droidcontrol.proto

import android.widget.Toast
import app.analytics.AppContext
import app.connection.NetUtil
import app.profile.ProfilePreferences
import app.profile.model.ConfiguredLocaleProvider
import app.profile.model.JavascriptDriverAddress
import app.profile.model.LocaleProvider
import app.profile.model.Profile
import com.dalrovia.util.UiUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.mozilla.javascript.NativeObject
import org.slf4j.LoggerFactory

/**
 * Exposes configuration, address values, device info, logging and toasts to a driver's JavaScript.
 * Configuration values start from the driver address parameters; values set by the script are kept
 * in memory and persisted in profile preferences under "<connection id>_<key>", and
 * getConfiguration prefers the persisted value. Address writes are reported to the value listener
 * and then forwarded to the JavascriptConnection. setApplicationConfiguration replaces
 * applicationConfiguration, built from a JS object whose missing parts fall back to the companion
 * defaults.
 */
class JavascriptInterface(
    private val profile: Profile,
    private val javascriptConnectionHandler: JavascriptConnection,
    private val connectionConfig: JavascriptDriverAddress,
    private val callback: JavascriptConnection.ValueListener,
    private val localeProvider: LocaleProvider = ConfiguredLocaleProvider.INSTANCE
) {

    /**
     * Seeded from the address parameters; a parameter with a null entry maps to null.
     */
    private val configurationValues = HashMap<String, Any?>()
    internal var applicationConfiguration: ApplicationConfiguration = defaultApplicationConfiguration
        private set

    init {
        logger.debug("Created JSInterface for connection $connectionConfig")
        val parameters = connectionConfig.parameters
        for (key in parameters.keys) {
            configurationValues[key] = parameters[key]?.value
        }
    }

    /**
     * Keys are prefixed with the connection id, e.g. id "lamp" and key "ip" read "lamp_ip".
     */
    private fun getStoredValue(key: String): String? {
        return ProfilePreferences.forProfile(profile)
                .getString(
                    connectionConfig.id + "_" + key,
                    null
                )
    }

    private fun isPrimitiveNumber(o: Any?): Boolean {
        return o is Short || o is Byte || o is Int
                || o is Long || o is Float || o is Double
    }

    private fun storeValue(key: String, value: Any?) {
        var value = value
        // A null value writes nothing, so any earlier stored value stays.
        value ?: return

        if (value !is String) {
            // Non-strings are kept as their text, e.g. the Double 80.0 is stored as "80.0".
            value = value.toString()
        }

        val preferences = ProfilePreferences.forProfile(profile)
        val prefs = preferences.edit()
        prefs.putString(connectionConfig.id + "_" + key, value as String?)
        // apply commits the edit asynchronously.
        prefs.apply()
    }

    /**
     * Abort connection
     */
    fun abortConnection() {
        javascriptConnectionHandler.stop()
    }

    /**
     * Create channel of required type
     */
    fun createChannel(configuration: Any): JavascriptConnectionChannel {
        return JavascriptConnectionChannel.create(connectionConfig, javascriptConnectionHandler, configuration)
    }

    /**
     * Get value of the given address
     */
    fun getAddressValue(address: String?): Any? {
        return if (address != null) {
            javascriptConnectionHandler.getValue(address)
        } else {
            null
        }
    }

    /**
     * Get default value, the string form of this interface
     */
    @Suppress("UNUSED_PARAMETER")
    fun getDefaultValue(typeHint: Class<*>): Any {
        return toString()
    }

    /**
     * Get configuration value JS Interface
     */
    fun getConfiguration(key: String): Any? {
        // A persisted string wins over the in-memory map, so a number set earlier comes back as
        // text.
        var value: Any? = getStoredValue(key)
        if (value != null) {
            if (!isPrimitiveNumber(value)) {
                value = value.toString()
            }
        } else {
            // Used only when nothing is persisted; null if the key is in neither place.
            value = configurationValues[key]
        }
        return value
    }

    /**
     * Get IP Address of mobile device
     */
    fun getIPAddress(): String? {
        val inetAddress = NetUtil.INSTANCE.localAddress
        // Null when NetUtil has no local address.
        return inetAddress?.hostAddress
    }

    /**
     * Get language of the locale provider
     */
    fun getLanguage(): String {
        return localeProvider.locale.language
    }

    /**
     * Log javascript message
     */
    fun log(message: Any) {
        logger.debug(message.toString())
    }

    /**
     * Set application configuration from javascript
     */
    fun setApplicationConfiguration(applicationConfiguration: NativeObject) {
        this.applicationConfiguration = ApplicationConfiguration(applicationConfiguration)
        logger.debug("setApplicationConfiguration(${this.applicationConfiguration})")
    }

    /**
     * Set Configuration value from JS Interface
     */
    fun setConfigurationValue(key: String, value: Any) {
        // Memory is updated first, then the value is persisted for later sessions.
        configurationValues[key] = value
        storeValue(key, value)
    }

    /**
     * Show toast with given duration
     * @param message message to show
     * @param duration duration code of how long toast should be shown,
     * values >= 2.75 will cause toast to be displayed in LENGTH_LONG, otherwise LENGTH_SHORT will be used.
     */
    fun showToastWithDuration(message: String, duration:Float) {
        // 2.75 or more gives LENGTH_LONG, e.g. 3.0 is long and 2.5 is short.
        val length = if (duration<2.75F) {
            Toast.LENGTH_SHORT
        } else {
            Toast.LENGTH_LONG
        }
        // The toast is posted to the main dispatcher, so this call returns before it is shown.
        GlobalScope.launch(Dispatchers.Main) {
            UiUtil.showToast(AppContext.getContext(), message, length)
        }
    }

    /**
     * Update address value
     */
    fun updateAddressValue(address: Any?, value: Any?) {
        // A null address or value makes the call a no-op.
        if (address == null || value == null) {
            return
        }
        // The value listener hears the value before the handler's setValue is called.
        callback.onValue(address.toString(), value)
        javascriptConnectionHandler.setValue(address.toString(), value)
    }

    fun getAPIVersion(): Int {
        return API_VERSION
    }

    class ApplicationConfiguration(
        val issuePosting: IssuePostingConfig,
        minSendingDelay: Double,
        private val blockAddressesOnWrite: BlockAddressesOnWriteConfig
    ) {

        constructor(applicationConfiguration: NativeObject)
            : this(

            (applicationConfiguration.get("issuePosting") as? NativeObject)?.let {
                IssuePostingConfig(it)
            } ?: defaultApplicationConfiguration.issuePosting,
            (applicationConfiguration.get("minSendDelay") as? Double) ?: 0.0,
            (applicationConfiguration.get("blockAddressesOnWrite") as? NativeObject)?.let {
                BlockAddressesOnWriteConfig(it)
            } ?: defaultApplicationConfiguration.blockAddressesOnWrite
        )
    }

    class BlockAddressesOnWriteConfig(enabled: Boolean, timeout: Double? = null) {
        constructor(blockAddressesOnWriteConfiguration: NativeObject)
                : this (
                (blockAddressesOnWriteConfiguration.get("enabled") as Boolean?) ?: false,
                blockAddressesOnWriteConfiguration.get("timeout") as? Double
        )
    }

    class IssuePostingConfig(val level: IssueLevel, val onRead: Boolean, val onWrite: Boolean) {
        constructor(issuePostingConfiguration: NativeObject)
                : this (
                level = IssueLevel.valueOf((issuePostingConfiguration.get("level") as String).uppercase(Locale.ROOT)),
                onRead = (issuePostingConfiguration.get("onRead") as Boolean),
                onWrite = (issuePostingConfiguration.get("onWrite") as Boolean)
        )
    }

    enum class IssueLevel {
        ERROR, WARNING
    }

    companion object {

        const val API_VERSION = 2

        private val logger = LoggerFactory.getLogger("JSInterface")

        /**
         * Defaults: WARNING level, posting on write but not on read, zero send delay and write
         * blocking off.
         */
        internal val defaultApplicationConfiguration = ApplicationConfiguration(
            IssuePostingConfig(IssueLevel.WARNING, false, true),
            0.0,
            BlockAddressesOnWriteConfig(false)
        )
    }
}
