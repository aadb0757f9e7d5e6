/*
 * Sends HTTP requests described by script-supplied maps and hands each reply to a Rhino callback.
 * A request map is merged with the channel settings and parsed into an HttpRequest on the caller's
 * thread. A pooled worker then opens the connection, applies the timeout, writes method, headers
 * and body, and passes the connection to handleResponse. That method enters a Rhino Context,
 * routes a 200 reply to handleSuccess and any other status to handleError, and in every case exits
 * the context and disconnects.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.model.JavascriptDriverAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JavascriptConnectionHttpChannel(
    connectionConfig: JavascriptDriverAddress,
    connectionHandler: JavascriptConnection,
    configuration: Map<*, *>,
) : JavascriptConnectionChannel(connectionConfig, connectionHandler, configuration) {
    private val executorService: ExecutorService = Executors.newCachedThreadPool()
    /**
     * 5.0 is the fallback passed to getDouble; the one value sets both the connect and the read
     * timeout.
     */
    private val timeoutInSeconds: Double = getDouble("timeout", 5.0)

    override fun disconnect() {
    }

    private inner class HttpRequest(requestConfiguration: Map<*, *>) {
        val method: String
        val url: URL
        val body: String?
        val headers: Map<*, *>?

        init {
            val config = mergeWithSettings(requestConfiguration)
            method =
                readString(config, "method") ?: run {
                    logger.error("Method is null")
                    throw IOException("Method is null")
                }
            url = buildUrl(config)
            body = readString(config, "body")
            // Headers come from the key "header"; a value that is not a map becomes null, and then
            // no headers are set.
            headers = config["header"] as? Map<*, *>
            logger.debug("Sending HTTP ${method.uppercase()} request to $url")
        }

    }

    private fun buildUrl(config: Map<*, *>): URL {
        var url: String? = readString(config, "base_url") ?: readString(config, "url")
        val relativeUrl: String? = readString(config, "relative_url")
        if (relativeUrl !== null) {
            url += relativeUrl
        }

        return URL(url)
    }

    private fun readString(map: Map<*, *>?, key: String): String? {
        return map?.get(key)?.toString()
    }

    private fun readErrorBody(connection: HttpURLConnection): String? = readStream(connection.errorStream)

    private fun readStream(stream: InputStream?): String? =
        stream?.bufferedReader()?.use { it.readText() }

    private fun readInputBody(connection: HttpURLConnection): String? {
        return readStream(connection.inputStream)
    }

    /**
     * Reports failure to the callback with status flags true and -1, passing the error stream's
     * text, or an empty string when there is none; a JSONException is logged and swallowed.
     */
    private fun handleError(
        connection: HttpURLConnection?,
        callback: Function?,
    ) {
        val errorBody: String? = connection?.let { readErrorBody(it) }
        try {
            val status = buildStatusObject(true, -1)
            invokeCallback(callback, errorBody.orEmpty(), status)
        } catch (e: JSONException) {
            logger.error("Error building response", e)
        }
    }

    private fun handleSuccess(
        connection: HttpURLConnection,
        callback: Function?,
    ) {
        val responseBody: String? = readInputBody(connection)
        val status = buildStatusObject(false, connection.responseCode)
        invokeCallback(callback, responseBody!!, status)
    }

    private fun handleResponse(
        connection: HttpURLConnection,
        callback: Function?,
    ) {
        // Rhino binds a Context to the current thread, so it is entered on the worker and exited
        // in finally; jsContext and scope are shared fields that every response overwrites.
        Context.enter().also {
            jsContext = it
            scope = jsContext!!.initStandardObjects()
        }
        var responseCode = 0
        try {
            responseCode = connection.responseCode
            // Only 200 counts as success; a 204 or a 301, for example, goes to handleError.
            if (responseCode == 200) {
                handleSuccess(connection, callback)
            } else {
                handleError(connection, callback)
            }
        } catch (e: Throwable) {
            logger.error("Error while sending HTTP request: $responseCode", e)
            handleError(connection, callback)
        } finally {
            try {
                Context.exit()
            } catch (_: IllegalStateException) {
            }
            connection.disconnect()
        }
    }

    private fun writeRequest(
        connection: HttpURLConnection,
        method: String,
        headers: Map<*, *>?,
        body: String?,
    ) {
        connection.requestMethod = method.uppercase()

        headers?.keys?.forEach { key ->
            connection.setRequestProperty(key.toString(), headers[key]?.toString())
        }

        if (body !== null) {
            // Fixed-length mode declares the UTF-8 byte count, e.g. 3 for "abc", and must be set
            // before outputStream is obtained.
            connection.setFixedLengthStreamingMode((body.toByteArray()).size)
            val writer: OutputStream = connection.outputStream
            writer.write(body.toByteArray())
            writer.flush()
            writer.close()
        }
    }

    public override fun doSendRequestWithCallback(
        requestConfiguration: Map<*, *>,
        callback: Function?,
    ) {
        // Parsing here makes a missing method or a malformed URL throw to the script caller
        // synchronously.
        val request = HttpRequest(requestConfiguration)
        executorService.submit {
            var connection: HttpURLConnection? = null
            try {
                connection = request.url.openConnection() as HttpURLConnection
                connection.connectTimeout = toMillis(timeoutInSeconds)
                connection.readTimeout = toMillis(timeoutInSeconds)
                // If writeRequest throws, connection is already assigned, so handleResponse still
                // runs and its error path reports to the callback.
                writeRequest(connection, request.method, request.headers, request.body)
            } catch (e: IOException) {
                logger.error("Error sending request to ${request.url}", e)
            }

            if (connection !== null) {
                try {
                    handleResponse(connection, callback)
                } catch (e: IOException) {
                    logger.error("Error handling response for ${request.url}", e)
                    connectionHandler.notifyInvalidValue(null, null)
                }
            }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger("JSConnectionHttpChannel")
    }
}
