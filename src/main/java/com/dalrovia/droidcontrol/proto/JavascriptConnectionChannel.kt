/*
 * Base class for the network channels a connection script uses to send requests. It builds its
 * settings from the driver's parameters overlaid by a per-channel configuration map. Every request
 * passes through throttle, and responses are handed to the script either through a per-request
 * callback or through the shared globalCallback. The create factory picks the HTTP, TCP, UDP or
 * WebSocket subclass from the configuration's protocol entry, and subclasses supply the actual
 * sending and disconnect.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.model.JavascriptDriverAddress
import org.json.JSONObject
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import org.mozilla.javascript.Context
import org.mozilla.javascript.EcmaError
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject
import org.slf4j.LoggerFactory

abstract class JavascriptConnectionChannel(
        private val connectionConfig: JavascriptDriverAddress,
        protected val connectionHandler: JavascriptConnection,
        configuration: Map<*, *>
) {
    /**
     * Insertion-ordered, so keys keep the order they were added in.
     */
    protected val settings: MutableMap<Any?, Any?> = LinkedHashMap()
    /**
     * Only a Boolean true turns this on; a string "true" compares unequal and leaves it false.
     */
    protected val usesGlobalCallback: Boolean
    protected var jsContext: Context? = null
    protected var scope: ScriptableObject? = null
    var globalCallback: Function? = null

    /**
     * Zero means no request has been sent yet, and throttle skips waiting in that case.
     */
    private var lastRequestTime: Long = 0

    /**
     * Keeps at least 100 ms between two requests.
     */
    private fun throttle() {
        // For example, a previous request at 1000 ms and now at 1030 ms gives a sleep of 70 ms. An
        // interrupt cuts the wait short and the request still goes ahead.
        if (lastRequestTime != 0L) {
            val now = System.currentTimeMillis()
            val timeDiff = now - lastRequestTime
            if (timeDiff < 100) {
                try {
                    Thread.sleep(100 - timeDiff)
                } catch (ignored: InterruptedException) {
                }
            }
        }
        // Stamped after any sleep, so the next gap is measured from when this request was actually
        // released.
        lastRequestTime = System.currentTimeMillis()
    }

    init {
        // Driver parameters go in first, so the configuration map overrides any key the two share.
        connectionConfig.parameters.keys.forEach { settings[it] = connectionConfig.parameters[it]?.value }
        settings.putAll(configuration)
        usesGlobalCallback = settings["usesGlobalCallback"] == true
    }

    /**
     * Returns a fresh map in which overrides win over settings; settings itself is never changed.
     */
    protected fun mergeWithSettings(overrides: Map<*, *>?): MutableMap<Any?, Any?> {
        val result: MutableMap<Any?, Any?> = LinkedHashMap()
        result.putAll(settings)
        if (overrides != null && !overrides.isEmpty()) {
            result.putAll(overrides)
        }
        return result
    }

    /**
     * Build a status object with the given values.
     *
     * @param isError Error status flag.
     * @param code    Status code.
     * @return Object which can be used with the callback method.
     */
    fun buildStatusObject(isError: Boolean, code: Int) = JSONObject().apply {
        put("error", isError)
        put("code", code)
    }

    /**
     * Build a status object with the values to indicate a non-error response and status code 200.
     *
     * @return Object which can be used with the callback method.
     */
    fun buildOkStatusObject() =
        buildStatusObject(false, 200)

    /**
     * Accepts only Double or String values; an Integer setting throws IllegalArgumentException,
     * and a non-numeric string throws NumberFormatException.
     */
    protected fun getDouble(key: String, defaultValue: Double): Double =
        when (val value = settings[key]) {
            null -> defaultValue
            is Double -> value.toDouble()
            is String -> value.toDouble()
            else -> throw IllegalArgumentException("Unexpected type for $key: ${value.javaClass}")
        }

    /**
     * Truncates toward zero: 5.0 gives 5000 and 0.0015 gives 1.
     */
    protected fun toMillis(timeoutInSeconds: Double) =
        (timeoutInSeconds * 1000).toInt()

    /**
     * The per-request callback is used only when usesGlobalCallback is off. Otherwise
     * globalCallback is used, provided jsContext is set. Script errors (EcmaError) are logged, and
     * other exceptions propagate.
     */
    protected fun invokeCallback(callback: Function?, responseMessage: String, responseStatus: JSONObject) {
        val arguments = arrayOf(responseMessage, responseStatus)
        try {
            if (callback != null && !usesGlobalCallback) {
                callback.call(jsContext, scope, scope, arguments)
            } else {
                val globalCallback = globalCallback
                if (globalCallback != null && jsContext != null) {
                    globalCallback.call(jsContext, scope, scope, arguments)
                } else {
                    logger.warn("No callback set. Received response: $responseMessage\n" + "Status: $responseStatus")
                }
            }
        } catch (e: EcmaError) {
            logger.warn("Error in callback", e)
        }

    }

    @Throws(IOException::class)
    fun sendRequest(requestConfiguration: Map<*, *>) {
        sendRequestWithCallback(requestConfiguration, null)
    }

    @Throws(IOException::class)
    abstract fun doSendRequestWithCallback(requestConfiguration: Map<*, *>, callback: Function?)

    @Throws(IOException::class)
    fun sendRequestWithCallback(requestConfiguration: Map<*, *>, callback: Function?) {
        // The wait happens here, before the subclass sends, so every request sent through this
        // method is spaced out.
        throttle()
        doSendRequestWithCallback(requestConfiguration, callback)
    }

    abstract fun disconnect()

    companion object {
        private val logger = LoggerFactory.getLogger("JSConnectionChannel")

        const val KEY_HEADER = "header"
        const val DEFAULT_READ_TIMEOUT = 5.0

        fun create(connectionConfig: JavascriptDriverAddress, javascriptConnectionHandler: JavascriptConnection, configurationObject: Any) =
                (configurationObject as Map<*, *>).let {
                    // The protocol match ignores case under Locale.ROOT, so "HTTP" selects the
                    // HTTP channel. A missing or non-string protocol throws
                    // IllegalArgumentException.
                    when (((it.get("protocol") as? String) ?: throw IllegalArgumentException("Protocol is null")).lowercase(Locale.ROOT)) {
                        "http" -> JavascriptConnectionHttpChannel(connectionConfig, javascriptConnectionHandler, it)
                        "tcp" -> JavascriptConnectionTcpChannel(connectionConfig, javascriptConnectionHandler, it)
                        "udp" -> JavascriptConnectionUdpChannel(connectionConfig, javascriptConnectionHandler, it)
                        "websocket" -> JavascriptConnectionWebSocketChannel(connectionConfig, javascriptConnectionHandler, it)

                        else -> throw IllegalArgumentException("Unhandled protocol: " + (it.get("protocol") as? String))
                    }
                }
    }
}
