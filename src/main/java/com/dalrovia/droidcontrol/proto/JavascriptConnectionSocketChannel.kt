/*
 * Holds the settings shared by socket-based script channels: target host and port, a text encoding
 * or hex mode, three timeouts in seconds, and a cached thread pool for subclass work. It also
 * provides helpers that convert between bytes and hex text.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.model.JavascriptDriverAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class JavascriptConnectionSocketChannel(
    connectionConfig: JavascriptDriverAddress,
    connectionHandler: JavascriptConnection,
    configuration: Map<*, *>,
) : JavascriptConnectionChannel(connectionConfig, connectionHandler, configuration) {
    /**
     * The configuration must hold a String here; a missing or non-string host makes construction
     * fail.
     */
    val host: String = configuration["host"] as String
    protected val port: Int
    protected val encoding: String
    protected val isHexEncoding: Boolean
    protected val connectTimeoutInSeconds: Double = getDouble("connectTimeoutInSeconds", 5.0)
    protected val requestTimeoutInSeconds: Double = getDouble("requestTimeoutInSeconds", 5.0)
    protected val responseTimeoutInSeconds: Double = getDouble("responseTimeoutInSeconds", 5.0)
    val executorService: ExecutorService = Executors.newCachedThreadPool()

    init {
        // The port is read only from a string, e.g. "5000" gives 5000; a missing or non-string
        // value gives 80, and non-numeric text throws NumberFormatException.
        port = (configuration["port"] as? String)?.toInt() ?: 80

        val enc = configuration["encoding"] as? String
        if (enc.isNullOrEmpty()) {
            encoding = ENCODING_UTF_8
            isHexEncoding = false
        } else if (enc.equals("hex", ignoreCase = true)) {
            encoding = ENCODING_UTF_8
            isHexEncoding = true
        } else {
            encoding = enc
            isHexEncoding = false
        }
    }

    /**
     * Only a Boolean true in the "autoConnect" setting opens the socket when the channel is made.
     */
    protected fun isAutoConnect() = settings["autoConnect"] == true

    /**
     * Only a Boolean true in the "continuousReading" setting keeps a reader thread on the socket.
     */
    protected fun isContinuousReading() = settings["continuousReading"] == true

    /**
     * Writes two lowercase digits per byte, with negative bytes shown unsigned; bytes 10 and -1
     * give "0aff".
     */
    protected fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    /**
     * Reads digit pairs, high nibble first, so "0aff" gives bytes 0x0a and 0xff; the input must
     * have an even length.
     */
    protected fun hexToBytes(hexString: String): ByteArray {
        val len = hexString.length
        val data = ByteArray(len / 2)
        (0 until len step 2).forEach {
            data[it / 2] = ((Character.digit(hexString[it], 16) shl 4) + Character.digit(hexString[it + 1], 16)).toByte()
        }
        return data
    }

    companion object {
        const val ENCODING_UTF_8: String = "UTF-8"

        const val KEY_RESPONSE_DELIMITER: String = "responseDelimiter"
        const val KEY_REQUEST_MESSAGE: String = "requestMessage"
        const val KEY_RESPONSE_LENGTH: String = "responseLength"
    }
}
