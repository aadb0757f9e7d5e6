/*
 * Runs a TCP server that accepts management sessions and announces itself on the local network by
 * DNS-SD. create picks the Ethernet address or, failing that, the Wi-Fi address together with the
 * WifiManager. The constructor then takes Wi-Fi and multicast locks, binds the socket, registers
 * the service on one background thread and starts an accept loop on another. Each accepted socket
 * becomes a ScheduleServerSession handled on the accept thread. Announcement uses NsdManager from
 * API 21 and JmDNS below it, and shutdown undoes registration, releases the locks and closes the
 * socket, which ends the loop.
 */
package com.dalrovia.droidcontrol.schedule.command

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import app.analytics.DeviceId
import app.connection.NetUtil
import app.profile.model.Platform
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicLong
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Scheduler management server. Accepts client connections on a server socket and
 * advertises itself via NSD (API level 21 and up) or JmDNS.
 */
class ScheduleServer @Throws(IOException::class) private constructor(
    private val context: Context,
    manager: WifiManager?,
    address: InetAddress,
    private val disconnectedIntent: PendingIntent,
    private val abnormalTerminationIntent: PendingIntent
) {
    private val log: Logger
    val serverSocket: ServerSocket
    private val multicastLock: WifiManager.MulticastLock?

    private val nsdManager: NsdManager?
    private val wifiLock: WifiManager.WifiLock?
    private var jmDns: JmDNS? = null
    /**
     * Taken from a shared counter so each instance gets its own logger name; for example, the
     * third server created logs as ScheduleServer-3.
     */
    private val serverId: Long
    /**
     * Set only by the NSD success callback. unregisterNsdService does nothing while it is false.
     */
    private var registered: Boolean = false
    /**
     * Lets the accept loop tell a socket closed by shutdown apart from a real I/O failure, and
     * keeps shutdown from running twice.
     */
    private var shuttingDown: Boolean = false
    /**
     * Holds an NsdManager.RegistrationListener only when NSD is supported and is null otherwise;
     * the places that use it cast it back.
     */
    private val registrationListener: Any?

    init {
        this.serverId = instanceCount.incrementAndGet()
        this.log = LoggerFactory.getLogger("ScheduleServer-$serverId")
        log.trace("Starting scheduler management server...")
        shuttingDown = false
        log.trace("Acquiring locks...")
        // Locks are taken only when a WifiManager was supplied, which create does only when there
        // is no Ethernet address.
        if (manager != null) {
            wifiLock = manager.createWifiLock(ScheduleServer::class.java.name).apply { acquire() }
            multicastLock = manager.createMulticastLock(ScheduleServer::class.java.name).apply { acquire() }
            log.debug("MulticastLock held: ${multicastLock!!.isHeld}")
        } else {
            wifiLock = null
            multicastLock = null
        }

        if (Companion.isNsdSupported) {
            registrationListener = createRegistrationListener()
            nsdManager = getNsdManager()
        } else {
            registrationListener = null
            nsdManager = null
        }

        log.trace("Opening socket...")
        // Binding comes before registration because the advertised port is the socket's actual
        // local port. That port differs from PORT_NUMBER when the fallback is used.
        serverSocket = createServerSocket(address)
        log.info("Scheduler management server bound to ${serverSocket.localSocketAddress}")
        registerService(address, serverSocket.localPort)
        // Starts last, and the constructor returns without waiting for registration or for any
        // client.
        startAcceptLoop()
    }

    @TargetApi(16)
    private fun getNsdManager(): NsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    @Throws(IOException::class)
    private fun createServerSocket(address: InetAddress): ServerSocket {
        return try {
            // If the preferred port cannot be bound, port 0 lets the system choose a free one. The
            // backlog and bind address stay the same.
            ServerSocket(PORT_NUMBER, MAX_PENDING_CONNECTIONS, address)
        } catch (ex: IOException) {
            log.info("Could not start server on preferred port; letting the system assign a port instead")
            ServerSocket(0, MAX_PENDING_CONNECTIONS, address)
        }
    }

    /**
     * Service info is at least required by JmDNS and it specifies what type of
     * ZeroConf service we're broadcasting. This is how clients can locate us.
     */
    private fun createServiceInfo(port: Int): ServiceInfo {
        val info = ServiceInfo.create(
            "_ecopilot._tcp.local.", // Service type
            buildServiceName(), // Service name (how clients refer to us)
            port,
            SERVICE_DESCRIPTION
        )
        // The TXT record carries manufacturer, model, platform and app version name as key-value
        // pairs. The NSD variant sets the same keys.
        info.setText(
            mapOf(
                "deviceName1" to Build.MANUFACTURER,
                "deviceName2" to Build.MODEL,
                "platform" to Platform.ANDROID.name,
                "appVersionName" to "1.9.6"
            )
        )
        return info
    }

    @TargetApi(21)
    private fun createNsdServiceInfo(address: InetAddress, port: Int): NsdServiceInfo {
        val info = NsdServiceInfo()
        info.serviceName = buildServiceName()
        info.setHost(address)
        info.port = port
        // Unlike the JmDNS service type, this one has no trailing local domain.
        info.serviceType = "_ecopilot._tcp."
        info.setAttribute("deviceName1", Build.MANUFACTURER)
        info.setAttribute("deviceName2", Build.MODEL)
        info.setAttribute("platform", Platform.ANDROID.name)
        info.setAttribute("appVersionName", "1.9.6")
        return info
    }

    @TargetApi(16)
    private fun createRegistrationListener(): NsdManager.RegistrationListener =
        object : NsdManager.RegistrationListener {
            // A failed registration is reported through the abnormal-termination intent, while the
            // socket and accept loop keep running.
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                log.error("Error registering NSD service. ServiceInfo: $serviceInfo, error code: $errorCode")
                sendAbnormalTerminationIntent()
            }

            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                log.debug("NSD service registered successfully")
                registered = true
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                log.debug("NSD service unregistered successfully")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                log.error("Failed to unregister NSD service. Error code: {}", errorCode)
            }
        }

    /**
     * The device id is cut to at most eight characters. For example, an id of abcdefghij appends "
     * (abcdefgh)", a shorter id is used whole, and an empty id adds nothing.
     */
    private fun buildServiceName(): String {
        val builder = StringBuilder()
        builder.append("${Build.MANUFACTURER} ${Build.MODEL}")
        val deviceId = DeviceId.instance.id
        if (deviceId.isNotEmpty()) {
            builder.append(" (${deviceId.substring(0, kotlin.math.min(deviceId.length, 8))})")
        }
        return builder.toString()
    }

    @Throws(IOException::class)
    private fun handleNextConnection() {
        // Blocks until a client connects. Closing serverSocket in shutdown makes this call throw,
        // and the accept loop handles that.
        val socket = serverSocket.accept()
        log.debug("Accepted connection from ${socket.remoteSocketAddress}")
        val session = ScheduleServerSession(context, socket)
        try {
            // This runs on the accept thread, so no other client is accepted until the call
            // returns. A timeout is only logged, and the loop goes on.
            session.activateIfRequested()
        } catch (ex: SocketTimeoutException) {
            log.warn("Client timed out.", ex)
        }
    }

    private fun sendDisconnectedIntent() {
        try {
            disconnectedIntent.send()
        } catch (ex: PendingIntent.CanceledException) {
            log.warn("Error sending disconnected Intent; pending intent has been cancelled", ex)
        }
    }

    private fun closeJmDns() {
        if (jmDns != null) {
            log.debug("Closing JmDNS...")
            try {
                // Services are unregistered before the instance is closed. An IOException from
                // either step is only logged.
                jmDns!!.unregisterAllServices()
                jmDns!!.close()
                log.debug("JmDNS closed successfully")
            } catch (ex: IOException) {
                log.warn("Error closing JmDNS", ex)
            }
        }
    }

    @TargetApi(16)
    private fun unregisterNsdService() {
        // Unregistration is attempted only after the success callback has fired, since the
        // listener is not registered before then.
        if (registered && nsdManager != null) {
            nsdManager!!.unregisterService(registrationListener as NsdManager.RegistrationListener?)
        }
    }

    /**
     * Shares the instance lock with shutdown, so jmDns is created and its service registered
     * either wholly before or wholly after closeJmDns runs.
     */
    @Synchronized
    private fun initJmDns(address: InetAddress) {
        log.info("Starting JmDNS")
        try {
            jmDns = JmDNS.create(address, address.hostAddress)
            log.info("JmDNS started; registering service")
            val info = createServiceInfo(serverSocket.localPort)
            jmDns!!.registerService(info)
            log.debug("JmDNS service registered successfully: $info")
        } catch (ex: IOException) {
            log.warn("Error creating JmDNS instance", ex)
            sendAbnormalTerminationIntent()
        }
    }

    @TargetApi(16)
    private fun registerNsdService(address: InetAddress, port: Int) {
        val info = createNsdServiceInfo(address, port)
        nsdManager!!.registerService(
            info, NsdManager.PROTOCOL_DNS_SD, registrationListener as NsdManager.RegistrationListener?)
    }

    /**
     * Registration runs on its own thread, so delays in JmDNS or NSD do not hold up the
     * constructor.
     */
    private fun registerService(address: InetAddress, port: Int) {
        thread {
            if (Companion.isNsdSupported) registerNsdService(address, port) else initJmDns(address)
        }
    }

    private fun startAcceptLoop() {
        thread {
            // Loops until the first IOException and then ends the thread. The disconnected intent
            // is sent only when the error did not come from shutdown.
            while (true) {
                try {
                    handleNextConnection()
                } catch (ex: IOException) {
                    if (shuttingDown) {
                        log.debug("Worker thread going down...") // Expected exception
                    } else {
                        log.warn("I/O error in scheduler management server", ex)
                        sendDisconnectedIntent() // Signal to the app that we have died
                    }
                    break
                }
            }
        }
    }

    private fun sendAbnormalTerminationIntent() {
        try {
            abnormalTerminationIntent.send()
        } catch (ex: PendingIntent.CanceledException) {
            log.warn("Error terminating abnormally; pending intent has been cancelled", ex)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun shutdown() {
        // Repeated calls return at once, so the locks are released and the socket is closed only
        // once.
        if (shuttingDown) {
            return
        }
        shuttingDown = true

        log.trace("Shutting down scheduler management server...")
        if (Companion.isNsdSupported) unregisterNsdService() else closeJmDns()
        log.trace("Releasing locks...")
        multicastLock?.release()
        wifiLock?.release()

        log.trace("Closing server socket...")
        // Closed last, which wakes the blocked accept. shuttingDown is already true at that point,
        // so the loop exits without sending the disconnected intent.
        serverSocket.close()
        log.trace("Server socket closed")
    }

    companion object {
        private val instanceCount = AtomicLong()

        /**
         * Preferred port; createServerSocket falls back to a system-assigned port if binding it
         * fails.
         */
        private const val PORT_NUMBER = 34812

        /**
         * Backlog of pending connections passed to each ServerSocket constructor call.
         */
        private const val MAX_PENDING_CONNECTIONS = 50

        private const val SERVICE_DESCRIPTION =
            "A service for configuring ayControl EcoButler server"

        // From API level 21 on, NSD is used instead of JmDNS.
        private val isNsdSupported: Boolean = (Build.VERSION.SDK_INT >= 21)

        @Throws(IOException::class)
        fun create(
            context: Context,
            disconnectedIntent: PendingIntent,
            abnormalTerminationIntent: PendingIntent
        ): ScheduleServer? {
            // Ethernet is preferred. Wi-Fi is tried only when there is no Ethernet address, and
            // only then is a WifiManager passed in for locking. The method returns null when
            // neither source yields an address.
            var address = NetUtil.INSTANCE.ethernetAddress
            var manager: WifiManager? = null
            if (address == null) {
                manager = NetUtil.INSTANCE.wifiManager
                address = NetUtil.INSTANCE.wifiAddress
            }

            return if (address != null)
                ScheduleServer(
                    context,
                    manager,
                    address,
                    disconnectedIntent,
                    abnormalTerminationIntent
                )
            else null
        }
    }
}
