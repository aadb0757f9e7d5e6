/*
 * Sends infrared codes to a device over a plain TCP socket as text commands. doConnect opens the
 * socket, sends the "ASCI" command and only then keeps the writer. doWrite needs that writer and
 * fails with "Not running" before a connect or after a disconnect. doDisconnect closes both and
 * clears them.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.model.Datapoint
import app.profile.model.IrAddress
import app.profile.model.Profile
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.Socket

class TcpInfraredConnectionHandler(profile: Profile, connectionConfig: IrAddress) : InfraredConnectionHandler(profile, connectionConfig) {
    private var writer: BufferedWriter? = null
    private var socket: Socket? = null

    /**
     * The value must be a ByteArray. Its bytes are decoded as UTF-8 and sent after the command
     * prefix, ending in CRLF. flush sends the line at once instead of leaving it in the buffer.
     */
    override fun doWrite(address: Datapoint, value: Any) =
        writer?.run {
            write("Asndhex H${(value as ByteArray).toString(charset("UTF-8"))}\r\n")
            flush()
        } ?: throw IOException("Not running")

    override fun doConnect() {
        try {
            val config = connectionConfig as IrAddress
            socket = Socket(config.host, config.port)
            socket?.run {
                val socketWriter = BufferedWriter(OutputStreamWriter(getOutputStream()))
                socketWriter.write("ASCI")
                socketWriter.flush()
                // Only kept once the handshake has been sent
                writer = socketWriter
            }
        } catch (e: IOException) {
            logger.error("Error creating Socket", e)
            throw e
        }
    }

    /**
     * Close errors are ignored, and both fields are cleared either way, so a later doWrite throws.
     */
    override fun doDisconnect() {
        try {
            writer?.close()
            socket?.close()
        } catch (ignored: IOException) {
        }
        writer = null
        socket = null
    }
}
