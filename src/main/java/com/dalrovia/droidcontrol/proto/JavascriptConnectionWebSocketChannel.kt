/*
 * Opens an OkHttp WebSocket for a JavaScript driver and passes every received frame to the
 * callback of the latest request. The init block reads acceptSelfSigned and protocols from the
 * configuration map and connects at once; connect builds a client with the base-class timeouts and
 * opens the socket to settings["url"]. A send reconnects when the socket reference is null, stores
 * its callback and sends the message as text or decoded hex bytes. Close and failure events null
 * the socket reference, so the next send builds a fresh client and socket.
 */
package com.dalrovia.droidcontrol.proto

import android.annotation.SuppressLint
import app.profile.model.JavascriptDriverAddress
import java.io.IOException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.slf4j.LoggerFactory

internal class JavascriptConnectionWebSocketChannel(connectionConfig: JavascriptDriverAddress, connectionHandler: JavascriptConnection, configuration: Map<*, *>) : JavascriptConnectionSocketChannel(connectionConfig, connectionHandler, configuration) {
    companion object {
        private val logger = LoggerFactory.getLogger("JSConnectionWebSocketChannel")
    }

    /**
     * Replaced on every connect; a null webSocket is what isConnected reads as disconnected.
     */
    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null

    /**
     * Overwritten by each send, so all incoming frames go to whichever callback was set last.
     */
    private var callback: Function? = null

    /**
     * Filled once in init; left empty, the client keeps OkHttp's default protocol list.
     */
    private val protocols = ArrayList<Protocol>()

    private val webSocketListener = object : WebSocketListener() {

        private fun handleMessage(message: String?) {
            // Each frame gets its own Rhino Context and standard scope in the base-class fields
            // that invokeCallback uses; the Context.exit in finally pairs with this enter.
            jsContext = Context.enter()
            scope = jsContext!!.initStandardObjects()

            try {
                logger.debug("Received response: {}", message)

                invokeCallback(callback, message!!, buildOkStatusObject())

            } catch (e: org.json.JSONException) {
                logger.error("Error while building status object", e)
                // A status object that cannot be built is reported as an invalid value with no
                // address and the raw message.
                connectionHandler.notifyInvalidValue(null, message)
            } finally {
                Context.exit()
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            logger.debug("onOpen: {}", response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are turned into a hex string so the JavaScript callback always
            // receives text.
            handleMessage(bytes.toByteArray().toHexString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            logger.debug("onClosing. " + code + ": " + reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            logger.debug("onClosed. " + code + ": " + reason)
            // clearSocket only nulls the reference when it is this same socket, so a late close of
            // an older socket cannot drop a newer one.
            clearSocket(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            logger.debug("onFailure. " + (if (response != null) response.toString() else null), t)
            clearSocket(webSocket)
            // The failure is wrapped in an IOException before it reaches the connection handler.
            connectionHandler.notifyError("Socket failure", IOException(t))

        }
    }

    /**
     * Declared above init, as is webSocketListener, so both are set before connect runs from the
     * constructor.
     */
    private var acceptSelfSigned = false

    init {
        val useSelfSignedCertificate = configuration["acceptSelfSigned"]
        if (useSelfSignedCertificate != null) {
            // Absent keeps false; a non-Boolean value throws ClassCastException from the
            // constructor.
            acceptSelfSigned = useSelfSignedCertificate as Boolean
        }
        val protocols = configuration["protocols"]
        // Only a JavaScript array is read; non-string entries are skipped and unknown names make
        // Protocol.get throw IOException, which is logged and skipped, e.g. ["http/1.1", 5] yields
        // HTTP_1_1 only.
        if (protocols is NativeArray) {
            for (protocol in protocols) {
                if (protocol is String) {
                    try {
                        this.protocols += Protocol.get(protocol)
                    } catch (e: IOException) {
                        logger.warn("Unsupported protocol: " + protocol, e)
                    }

                }
            }
        }

        connect()
    }

    private fun connect() {
        val clientBuilder = createClientBuilder()
                .authenticator(NullAuthenticator)
        clientBuilder.readTimeout(toMillis(responseTimeoutInSeconds).toLong(), TimeUnit.MILLISECONDS)
        clientBuilder.connectTimeout(toMillis(connectTimeoutInSeconds).toLong(), TimeUnit.MILLISECONDS)
        clientBuilder.writeTimeout(toMillis(requestTimeoutInSeconds).toLong(), TimeUnit.MILLISECONDS)
        if (!protocols.isEmpty()) {
            clientBuilder.protocols(protocols)
        }
        client = clientBuilder.build()

        val urlObj = settings["url"]
        // Without a URL the client is built but webSocket stays null, so every later send calls
        // connect again and logs this again.
        if (urlObj == null) {
            logger.warn("No URL provided")
            return
        }

        val request = Request.Builder()
                .url(urlObj.toString())
                .build()

        // newWebSocket connects in the background; the reference is set right away, so isConnected
        // is true before onOpen.
        webSocket = client!!.newWebSocket(request, webSocketListener)
    }

    private fun reconnectIfNeeded() {
        if (!isConnected) {
            connect()
        }
    }


    private fun createClientBuilder(): OkHttpClient.Builder {
        return if (acceptSelfSigned) {
            // The trust-all client's builder keeps its SSL socket factory and hostname verifier,
            // and connect adds timeouts on top.
            createTrustAllClient().newBuilder()
        } else {
            OkHttpClient.Builder()
        }
    }

    // Accepts any certificate and host name, used when acceptSelfSigned is configured
    private fun createTrustAllClient(): OkHttpClient {
        try {
            val trustAllCerts = arrayOf<TrustManager>(TrustAllCertificatesManager())

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, java.security.SecureRandom())

            val sslSocketFactory = sslContext.socketFactory

            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            builder.hostnameVerifier { _, _ -> true }

            return builder.build()
        } catch (e: Exception) {
            // Any setup error leaves connect, and so the constructor, as an unchecked
            // RuntimeException.
            throw RuntimeException(e)
        }

    }

    private val isConnected: Boolean
        get() = webSocket != null

    private fun clearSocket(closed: WebSocket) {
        if (webSocket === closed) {
            webSocket = null
        }
    }

    override fun disconnect() {
        if (webSocket != null) {
            // 1000 is the normal-closure code; the reference is only cleared when onClosed
            // arrives.
            webSocket!!.close(1000, "Disconnect called")
        }
        // Shutting down the dispatcher's executor stops it from taking new calls on this client.
        client?.dispatcher()?.executorService()?.shutdown()
    }

    override fun doSendRequestWithCallback(requestConfiguration: Map<*, *>, callback: Function?) {
        reconnectIfNeeded()

        // Stored before the message check, so a request without a message still replaces the
        // callback.
        this.callback = callback

        val requestMessage = requestConfiguration["requestMessage"] ?: run {
            logger.error("No request message provided!")
            return
        }


        // Still null here when connect found no URL.
        if (webSocket != null) {
            if (isHexEncoding) {
                // decodeHex takes pairs of hex digits, e.g. "0A1B" sends the two bytes 0x0A 0x1B,
                // and throws on odd length or non-hex characters.
                webSocket!!.send(ByteString.decodeHex(requestMessage.toString()))
            } else {
                webSocket!!.send(requestMessage.toString())
            }
        } else {
            logger.error("Can't send request, webSocket not open")
            return
        }

    }

    /**
     * Both checks are empty and return normally, so every chain passes; no issuers are reported.
     */
    private class TrustAllCertificatesManager: X509TrustManager {
        @SuppressLint("TrustAllX509TrustManager")
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        @SuppressLint("TrustAllX509TrustManager")
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }

    }

    private object NullAuthenticator: Authenticator {
        override fun authenticate(route: Route?, response: Response?): Request? {
            return null
        }
    }

}
