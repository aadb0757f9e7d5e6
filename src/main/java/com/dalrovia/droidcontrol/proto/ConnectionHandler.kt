package com.dalrovia.droidcontrol.proto

import app.profile.model.Connection
import app.profile.model.Datapoint
import app.profile.model.Profile
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

/**
 * Base of every device connection of a profile: starts and stops it, writes values to and reads
 * them from its addresses of type A, and reports what happens to the queue that runs it.
 */
abstract class ConnectionHandler<A : Datapoint>(
    name: String,
    val addressClass: Class<A>,
    val profile: Profile,
    open val connectionConfig: Connection
) {
    val id: Long = instanceCounter.incrementAndGet()
    val logger: Logger = LoggerFactory.getLogger("$name-$id")

    @Volatile
    var isRunning = false

    private var listener: ConnectionQueue<A>? = null

    fun setListener(queue: ConnectionQueue<A>) {
        listener = queue
    }

    abstract fun accepts(address: A, value: Any): Boolean

    @Throws(IOException::class)
    protected abstract fun doConnect()

    @Throws(IOException::class)
    protected abstract fun doDisconnect()

    @Throws(IOException::class)
    protected abstract fun doWrite(address: A, value: Any)

    @Throws(IOException::class)
    protected abstract fun doRead(address: A)

    @Synchronized
    @Throws(IOException::class)
    fun start() {
        doConnect()
        isRunning = true
    }

    @Synchronized
    fun stop() {
        isRunning = false
        try {
            doDisconnect()
        } catch (e: IOException) {
            logger.warn("Error stopping connection", e)
        }
    }

    @Throws(IOException::class)
    fun ensureStarted() {
        if (!isRunning) {
            start()
        }
    }

    @Throws(IOException::class)
    fun write(address: A, value: Any) {
        ensureStarted()
        doWrite(address, value)
    }

    @Throws(IOException::class)
    fun read(address: A) {
        ensureStarted()
        doRead(address)
    }

    /** A value arrived from the device (null for both when the connection only confirmed). */
    protected fun notifyValueReceived(address: A?, value: Any?) {
        listener?.notifyValueReceived(address, value)
    }

    /** Data arrived that does not fit the address's value type. */
    fun notifyInvalidValue(address: A?, data: Any?) {
        listener?.notifyInvalidValue(address, data)
    }

    protected fun notifySent(address: A) {
        listener?.notifySent(address)
    }

    protected fun notifyNotReadable(address: A?) {
        listener?.notifyNotReadable(address)
    }

    protected fun notifyNotWritable(address: A) {
        listener?.notifyNotWritable(address)
    }

    /** The connection failed; the queue reconnects it. */
    fun notifyError(message: String, e: IOException?) {
        listener?.onConnectionClosed(message, e)
    }

    companion object {
        private val instanceCounter = AtomicLong()
    }
}
