/*
 * Sends script request messages as UDP datagrams to the configured host and port and passes one
 * reply datagram to the script callback. All requests share one DatagramSocket, which init opens
 * when autoConnect is set, the first send opens otherwise, and disconnect clears. Each request
 * runs on the inherited thread pool, where handleRequest sends the message and then blocks in
 * receiveResponse until a reply arrives or the response timeout passes. Payloads are treated as
 * text or hex according to the encoding chosen in the base class.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.model.JavascriptDriverAddress
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.charset.Charset
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Javascript UDP Channel implementation using datagram sockets as transport.
 */
class JavascriptConnectionUdpChannel(
    connectionConfig: JavascriptDriverAddress,
    connectionHandler: JavascriptConnection,
    configuration: Map<*, *>,
) : JavascriptConnectionSocketChannel(connectionConfig, connectionHandler, configuration) {
    /**
     * Volatile because the caller's thread sets it and pool workers read it.
     */
    @Volatile
    private var socket: DatagramSocket? = null

    init {
        if (isAutoConnect()) {
            try {
                socket =
                    DatagramSocket().also {
                        it.soTimeout = toMillis(responseTimeoutInSeconds)
                    }
            } catch (e: SocketException) {
                logger.error("Error opening socket")
                // The open failure reaches the connection handler only when its interface
                // configuration has onWrite set; otherwise it is only logged.
                if (connectionHandler.interfaceConfiguration.onWrite) {
                    connectionHandler.notifyError("Could not open socket", e)
                }
            }
        }
    }

    override fun disconnect() {
        socket?.close()
        socket = null
    }

    public override fun doSendRequestWithCallback(
        requestConfiguration: Map<*, *>,
        callback: Function?,
    ) {
        // A socket created here gets the response timeout, as one opened in init does.
        if (socket == null) {
            socket =
                DatagramSocket().also {
                    it.soTimeout = toMillis(responseTimeoutInSeconds)
                }
        }
        // Only the send and the receive run on a worker, so the caller does not block on the
        // network.
        executorService.submit { handleRequest(requestConfiguration, callback) }
    }

    private fun handleRequest(
        requestConfiguration: Map<*, *>,
        callback: Function?,
    ) {
        logger.debug("Executor handling request")
        logger.debug(
            "RequestConfiguration: ${requestConfiguration}, size: ${requestConfiguration.size}",
        )
        requestConfiguration.forEach { (key, value) ->
            logger.trace("  $key: $value")
        }
        val requestMessage = requestConfiguration[KEY_REQUEST_MESSAGE]?.toString()
        // Without a requestMessage the callback is never invoked.
        if (requestMessage == null) {
            logger.error("No request message provided!")
            return
        }
        logger.debug("Request message: $requestMessage")
        try {
            sendMessage(requestMessage)
            receiveResponse(callback)
        } catch (e: IOException) {
            logger.error("Error while sending UDP request.", e)
        }
    }

    private fun receiveResponse(callback: Function?) {
        // receive keeps only the first 1024 bytes of a larger datagram.
        val buffer = ByteArray(1024)
        Context.enter().also {
            jsContext = it
            scope = jsContext!!.initStandardObjects()
        }
        socket?.let {
            if (!it.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    // Blocks for up to the response timeout; a timeout is caught below and logged,
                    // and then the callback is not called.
                    it.receive(packet)
                    handleResponsePacket(packet, callback)
                } catch (e: Exception) {
                    logger.warn("Error while reading", e)
                }
            }
        }
        Context.exit()
    }

    private fun handleResponsePacket(
        packet: DatagramPacket,
        callback: Function?,
    ) {
        val msg =
            if (isHexEncoding) {
                // Copies only packet.length bytes, so a 3-byte reply gives 6 hex digits rather
                // than 2048.
                toHexString(packet.data.copyOf(packet.length))
            } else {
                try {
                    String(packet.data, 0, packet.length, Charset.forName(encoding))
                } catch (e: UnsupportedEncodingException) {
                    logger.warn("Unsupported encoding: $encoding")
                    String(packet.data, 0, packet.length)
                }
            }
        logger.debug("Received response: $msg")
        invokeCallback(callback, msg, buildOkStatusObject())
    }

    private fun sendMessage(msg: String) {
        logger.debug("Sending request: $msg")
        val address = InetSocketAddress(host, port)
        val packet =
            if (isHexEncoding) {
                val data = hexToBytes(msg)
                DatagramPacket(data, data.size, address)
            } else {
                // Text goes out as the UTF-8 bytes from toByteArray.
                DatagramPacket(msg.toByteArray(), msg.toByteArray().size, address)
            }
        socket!!.send(packet)
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger("JSConnectionUdpChannel")
    }
}
