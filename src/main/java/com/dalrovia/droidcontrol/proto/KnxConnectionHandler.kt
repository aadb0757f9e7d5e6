/*
 * Connects a profile's KNX datapoints to a KNX/IP connection: writes encode a value into an APDU
 * sent to the write group address, and reads send a group value read and are tracked until
 * answered. Connecting builds socket addresses from the configured host/port pairs, picks at most
 * one multicast routing address, orders the unicast ones, and opens the connection with this
 * handler's listener and the settings snapshot. Incoming data frames are routed through an index
 * from read group address to datapoints, built once at construction. A timer re-sends reads left
 * unanswered longer than CHECK_INTERVAL until the retry limit reports the address as not readable,
 * and disconnecting cancels and replaces that timer.
 */
package com.dalrovia.droidcontrol.proto

import app.connection.NetUtil
import app.control.util.AddressCollectors
import app.profile.model.HostNameRules
import app.profile.SettingsSnapshot
import app.profile.model.Datapoint
import app.profile.model.KnxAddress
import app.profile.model.KnxListAddress
import app.profile.model.Profile
import com.dalrovia.util.StringUtil
import knx.apdu.DataValue
import knx.apdu.GroupValueResponse
import knx.connection.Connection
import knx.connection.ConnectionListener
import knx.frame.Apdu
import knx.frame.LDataFrame
import knx.protocol.ErrorCode
import knx.protocol.GroupAddress
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class KnxConnectionHandler(
    profile: Profile,
    override val connectionConfig: KnxListAddress,
    private val connectionSettings: SettingsSnapshot
) : ConnectionHandler<KnxAddress>("KnxConnectionHandler", KnxAddress::class.java, profile, connectionConfig) {

    private var connection: Connection? = null
    /**
     * Pending reads keyed by read group address; callers, the connection listener and the timer
     * thread all touch it, hence the concurrent map.
     */
    private val unansweredReads = ConcurrentHashMap<GroupAddress, PendingRead>()
    /**
     * Replaced on every disconnect, because a cancelled java.util.Timer rejects any further
     * schedule call.
     */
    private var timer = Timer()

    /**
     * True while a CheckTask is queued, so scheduleCheck never queues a second one.
     */
    @Volatile
    private var scheduled: Boolean = false

    /**
     * Start time of the last CheckTask run, used by scheduleCheck to space checks.
     */
    @Volatile
    private var lastCheckTime: Long = 0

    private val connectionsByAddress: HashMap<GroupAddress, MutableSet<KnxAddress>> = buildConnectionsByAddress()

    override fun accepts(address: KnxAddress, value: Any): Boolean {
        return DataValue.isAdequate(address.valueType, value)
    }

    override fun toString(): String {
        val items = connectionConfig.items.map { it.toString() }
        return "KNX-$id@${StringUtil.join(items, ",")}"
    }

    override fun doWrite(address: KnxAddress, value: Any) {
        // Compared with equals, so an equal config from elsewhere passes; without an open
        // connection the write is silently dropped.
        if (connectionConfig != address.connection) {
            throw IllegalArgumentException("Address does not belong to this connection")
        }

        val groupAddress = address.writeAddress
        val apdu = Apdu.createFrame(address.valueType, value)
        connection?.sendApdu(groupAddress, apdu)
    }


    /**
     * Sends first and then records the read, so each re-send from CheckTask also passes through
     * addUnansweredRead and counts as a retry.
     */
    override fun doRead(address: KnxAddress) {
        connection?.apply {
            sendApdu(address.readAddress, Apdu.createGroupValueRead())
            addUnansweredRead(address)
        }
    }


    /**
     * Synchronized so two concurrent connect calls cannot open two connections.
     */
    @Synchronized
    override fun doConnect() {
        if (isRunning) {
            logger.debug("Already running")
            return
        }

        // A leftover connection is torn down first so its listener and timer do not stay attached.
        if (connection != null) {
            logger.warn("start0: Connection is not null")
            doDisconnect()
        }

        logger.debug("Starting KnxConnectionHandler ${super.toString()}")

        val networkHelper = NetUtil.INSTANCE
        val ni = networkHelper.networkInterface

        if (networkHelper.isWifiConnected) {
            val ssid = networkHelper.wifiSsid
            logger.debug("Connected to WiFi network $ssid")
        }

        // Hostnames are resolved here; an unresolved entry is later skipped by both
        // findRoutingAddress and orderAddresses.
        val addresses = ArrayList<InetSocketAddress>()
        for (addressConfig in connectionConfig.items) {
            val name = addressConfig.name
            val port = addressConfig.value
            addresses.add(InetSocketAddress(name, port))
        }

        connection = Connection.open(
            orderAddresses(addresses),
            findRoutingAddress(addresses),
            ni,
            frameListener,
            connectionSettings.packetsPerSecond,
            connectionSettings.isAcknowledgeUnknownPackets,
            connectionSettings.isWaitForConfirmation,
            connectionSettings.isSuppressIdenticalAcks,
            connectionSettings.timeoutSeconds
        )

        logger.debug("Connection established: $connection")
    }


    /**
     * Resetting scheduled together with the fresh timer lets the next read arm a check again.
     */
    override fun doDisconnect() {
        logger.debug("Stopping KnxConnectionHandler ${super.toString()}")
        connection?.removeListener(frameListener)
        connection?.close() ?: logger.warn("Connection is null")
        timer.cancel()
        timer.purge()
        timer = Timer()
        scheduled = false
        connection = null
    }

    private val frameListener = object : ConnectionListener {
        override fun onFrameReceived(frame: LDataFrame, senderAddress: InetAddress) {
            // frames arriving after the connection was closed are ignored
            if (connection == null) {
                logger.warn("Connection closed. Not handling received CEmiLDataFrame.")
                return
            }

            logger.trace("CEmiLDataFrameReceived: $frame from $senderAddress")
            // Only APDUs that are DataValue instances carry a value to decode.
            if (!isDataFrame(frame)) {
                return
            }

            dispatchFrame(frame)
        }

        private fun isDataFrame(frame: LDataFrame): Boolean {
            return frame.apdu is DataValue
        }

        // Stops the handler before reporting the error to listeners.
        override fun onClosedUnexpectedly(message: String, e1: IOException?, errorCode: ErrorCode?) {
            logger.debug("onConnectionClosedUnexpectedly(message=$message, exception=$e1, errorCode=$errorCode)")
            //connection has closed, stop
            stop()

            notifyError(message, e1)
        }

        override fun onConnected() {
            // acks arriving after the connection was closed are ignored
            if (connection == null) {
                logger.warn("Connection closed. Not handling received Ack.")
                return
            }

            // Reported through the value callback with a null address and a null value.
            notifyValueReceived(null, null)
        }

        private fun dispatchFrame(frame: LDataFrame) {
            val apdu = frame.apdu as DataValue

            // A GroupValueResponse sent to a group address clears that address's pending read;
            // other data values leave it pending.
            val isWrite = isGroupWrite(frame, apdu)

            if (isWrite) {
                // clear any pending reads
                clearPendingRead(frame)
            }

            val destination = frame.destination

            if (destination !is GroupAddress) {
                return
            }

            // Several datapoints may share one read address; each is decoded with its own value
            // type.
            val knxAddresses = connectionsByAddress[destination]

            if (knxAddresses.isNullOrEmpty()) {
                return
            }

            for (knxAddress in knxAddresses) {
                notifyListener(frame, apdu, knxAddress)
            }
        }

        private fun notifyListener(frame: LDataFrame, apdu: DataValue, address: KnxAddress) {
            val valueType = address.valueType

            // Each datapoint checks the payload length against its own value type; a mismatch is
            // reported as invalid rather than decoded.
            if (apdu.hasValidLength(valueType)) {
                val value = apdu.getValue(valueType)
                notifyValueReceived(address, value)
            } else {
                notifyInvalidValue(address, frame.apdu)
            }
        }

        private fun isGroupWrite(frame: LDataFrame, apdu: DataValue): Boolean {
            return (apdu is GroupValueResponse) && (frame.destination is GroupAddress)
        }

        private fun clearPendingRead(frame: LDataFrame) {
            removePendingRead(frame.destination as GroupAddress)
        }

        private fun removePendingRead(address: GroupAddress) {
            unansweredReads.remove(address)
        }
    }

    private fun addUnansweredRead(address: KnxAddress) {
        val readAddress = address.readAddress ?: return

        // Retries start at 1 for the first send; sends two to five raise it to 5, and the sixth
        // call for the same address reports it as not readable and drops the entry instead of
        // counting.
        unansweredReads[readAddress]?.let { pendingRead ->
            if (pendingRead.retries == 5) {
                // give up after 5 tries and report the address as not readable
                logger.warn("Could not get a read response for address $readAddress after 5 tries.")
                notifyNotReadable(address)
                unansweredReads.remove(readAddress)
            } else {
                // just update numbers
                pendingRead.retries++
                pendingRead.sentTime = System.currentTimeMillis()
            }
        } ?: run {
            unansweredReads[readAddress] = PendingRead(address)
            logger.trace("Added unanswered read for address $readAddress")
        }

        scheduleCheck()
    }

    @Synchronized
    private fun scheduleCheck() {
        if (scheduled) {
            return
        }

        scheduled = true
        // Aims for CHECK_INTERVAL plus 500 ms after the last check: a check 1000 ms ago gives a
        // 1500 ms delay, while 3000 ms ago gives -500, raised to the 500 ms floor, as is the very
        // first check when lastCheckTime is 0.
        val delta = System.currentTimeMillis() - lastCheckTime
        var nextUpdateDelay = CHECK_INTERVAL + 500 - delta
        nextUpdateDelay = max(500L, nextUpdateDelay)
        timer.schedule(CheckTask(), nextUpdateDelay)
    }

    private fun buildConnectionsByAddress(): HashMap<GroupAddress, MutableSet<KnxAddress>> {
        val connectionsByAddress = HashMap<GroupAddress, MutableSet<KnxAddress>>()
        val addresses = HashSet<Datapoint>()

        AddressCollectors.collectAllAddresses(profile, addresses)

        addresses.asSequence()
            .filterIsInstance<KnxAddress>()
            .filter { it.connection === connectionConfig && it.isReadable }
            .forEach { address ->
                val readAddress = address.readAddress
                // Keyed by the read address, since that is the group address incoming responses
                // carry; isReadable means there is one. The index is built once at construction.
                connectionsByAddress.getOrPut(readAddress!!) {
                    HashSet()
                }.add(address)
            }

        return connectionsByAddress
    }

    /**
     * Returns the first resolved multicast address, or null when there is none; later multicast
     * entries are only logged.
     */
    private fun findRoutingAddress(addresses: ArrayList<InetSocketAddress>): InetSocketAddress? {
        var routingAddress: InetSocketAddress? = null

        for (address in addresses) {
            if (!address.isUnresolved && address.address.isMulticastAddress) {
                if (routingAddress == null) {
                    routingAddress = address
                } else {
                    logger.warn("A KNX connection may only contain one routing address. Ignoring subsequent routing addresses.")
                }
            }
        }

        return routingAddress
    }

    /**
     * Drops unresolved and multicast addresses and puts hosts HostNameRules marks as preferred
     * after all others, keeping the input order within each group.
     */
    private fun orderAddresses(addresses: ArrayList<InetSocketAddress>): List<InetSocketAddress> {
        val others = ArrayList<InetSocketAddress>()
        val preferredHosts = ArrayList<InetSocketAddress>()

        for (address in addresses) {
            if (address.address == null || address.address.isMulticastAddress) {
                logger.warn("Invalid address: $address / ${address.address}")
                continue
            }

            if (HostNameRules.isPreferredHost(address.address.hostName)) {
                preferredHosts += address
            } else {
                others += address
            }
        }

        val result = ArrayList<InetSocketAddress>()
        result.addAll(others)
        result.addAll(preferredHosts)

        return result
    }

    /**
     * Runs on the timer thread; the flag is cleared first so the scheduleCheck call at the end can
     * queue the next run.
     */
    private inner class CheckTask : TimerTask() {
        override fun run() {
            scheduled = false

            val time = System.currentTimeMillis()
            lastCheckTime = time

            // With nothing pending or the handler stopped, no further check is queued until a new
            // read arrives.
            if (unansweredReads.isEmpty() || !isRunning) {
                return
            }

            logger.trace("Checking for unanswered reads: ${unansweredReads.size} found.")

            // The key view of a ConcurrentHashMap does not throw when doRead removes an entry
            // during the loop; a removed key then gives null and is skipped.
            for (address in unansweredReads.keys) {
                val pendingRead = unansweredReads[address] ?: continue

                val delta = time - pendingRead.sentTime
                logger.trace("Time delta: $delta")

                // A read sent at t is re-sent by the first check after t plus 2000 ms.
                if (delta > CHECK_INTERVAL) {
                    logger.debug("Resending read request for address $address")
                    try {
                        // Failures are only logged so the remaining addresses are still checked
                        // and the next check is still queued.
                        doRead(pendingRead.address)
                    } catch (e: Exception) {
                        logger.warn("Error while resending read.", e)
                    }
                }
            }

            scheduleCheck()
        }
    }

    /**
     * sentTime defaults to creation time; retries counts the sends made so far.
     */
    private class PendingRead(
        val address: KnxAddress,
        var sentTime: Long = System.currentTimeMillis()
    ) {
        var retries: Int = 1
    }

    companion object {
        /**
         * Milliseconds a read may stay unanswered before it is re-sent; scheduleCheck also uses it
         * for spacing.
         */
        const val CHECK_INTERVAL = 2000L
    }

}
