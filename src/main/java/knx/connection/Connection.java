package knx.connection;

import knx.frame.Apdu;
import knx.frame.LDataFrame;
import knx.frame.Tpdu;
import knx.protocol.ErrorCode;
import knx.protocol.KnxAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to a KNX bus.
 *
 */
public abstract class Connection {
    /**
     * Class-wide logger for the static connect logic; each instance logs through instanceLogger
     * instead.
     */
    private static final Logger logger = LoggerFactory.getLogger("Connection");
    /**
     * Shared across all subclasses, so instance numbers are unique process-wide and start at 1.
     */
    private static final AtomicLong instanceCounter = new AtomicLong();

    /**
     * Copy-on-write so listeners can be added or removed while a fire method iterates; adding the
     * same listener twice has no effect.
     */
    private final Set<ConnectionListener> listeners = new CopyOnWriteArraySet<>();
    final Logger instanceLogger;
    final long instanceNumber = instanceCounter.incrementAndGet();
    final InetSocketAddress serverAddress;
    private final int minIntervalMs;
    /**
     * 0 means nothing sent yet, and throttleSend never sleeps on that call; subclasses reset it to
     * 0 on connect.
     */
    long lastSendTime;

    /**
     * One lock for all connect attempts; it guards establishedConnection and is the monitor
     * connectWithFallback waits on.
     */
    private static final Object connectLock = new Object();
    /**
     * The first tunneling connection that succeeds; volatile because worker threads write it.
     */
    private static volatile Connection establishedConnection = null;
    /**
     * Advanced under connectLock when a wait in connectWithFallback ends; an attempt started
     * under an earlier value closes its connection instead of keeping it.
     */
    private static long connectGeneration = 0;
    /**
     * The scheduler and the flags below are static and set by open(); each open() call replaces
     * them for every attempt that runs afterwards.
     */
    private static ScheduledExecutorService scheduler;
    private static boolean acknowledgeUnknownPackets;
    private static boolean waitForAck;
    private static boolean suppressDuplicateAcks;
    private static int timeoutSeconds;

    Connection(final String instanceTypeName, final InetSocketAddress serverAddress, final int maxSendRate) {
        this.instanceLogger = LoggerFactory.getLogger(instanceTypeName + '-' + instanceNumber);
        this.serverAddress = serverAddress;
        // Integer division: a rate of 3 gives 333 ms, any rate above 1000 gives 0, and 0 or a
        // negative rate disables throttling.
        this.minIntervalMs = maxSendRate > 0 ? 1000 / maxSendRate : 0;
    }

    /**
     * Opens a tunneling or multicast connection to the KNX bus, depending on the passed server address.
     *
     * @param serverAddress server address, either a KNXNet/IP tunneling device or a multicast address
     * @param networkInterface network interface for receiving multicast packets (optional)
     * @param maxSendRate     max. packets transmitted per second, or 0 for not limiting the rate at all
     * @return connection object (is already connected and ready to use)
     * @throws IOException if the connection could not be established
     */
    private static Connection createConnection(final InetSocketAddress serverAddress,
            final NetworkInterface networkInterface, final int maxSendRate) throws IOException {

        // A multicast address selects routing; any other address is treated as a tunneling device.
        if (serverAddress.getAddress().isMulticastAddress()) {
            logger.debug("Creating new routing connection for {}", serverAddress);
            final RoutingConnection conn = new RoutingConnection(serverAddress, networkInterface, maxSendRate);
            conn.connect();
            return conn;
        } else {
            logger.debug("Creating new tunneling connection for {}", serverAddress);
            final TunnelingConnection conn = new TunnelingConnection(serverAddress, maxSendRate,
                    acknowledgeUnknownPackets, waitForAck, suppressDuplicateAcks, timeoutSeconds);
            conn.connect();
            return conn;
        }
    }


    /**
     * Races tunneling attempts against each other, waits up to 4 s for the first success, and only
     * then tries the routing address; without a routing address a timeout becomes an IOException.
     */
    private static Connection connectWithFallback(final List<InetSocketAddress> serverAddresses,
                                                  final InetSocketAddress fallbackRoutingAddress,
                                                  final NetworkInterface networkInterface,
                                                  final int maxSendRate) throws IOException {
        // wait() releases connectLock, so the ConnectRunnables can take it to publish their result
        // and notify.
        synchronized (Connection.connectLock) {
            logger.debug("createConnection(): Tunneling addresses: {}, routing address: {}", serverAddresses.size(),
                         fallbackRoutingAddress);
            // connect to the IPs in serverAddresses, fall back to fallbackRoutingAddress if none succeeds
            establishedConnection = null;
            // The wait can also end early, on a spurious wakeup or an interrupt, and it ends after
            // 4 s without any success; every case falls through to the establishedConnection
            // check.
            try {
                // Schedule Runnables to connect serverAddresses after defined delays
                for (int i = 0; i < serverAddresses.size(); i++) {
                    final InetSocketAddress serverAddress = serverAddresses.get(i);
                    logger.debug("Attempting to connect to address {}", serverAddress);
                    // Attempts start 500 ms apart in list order, so the third address starts after
                    // 1000 ms.
                    scheduler.schedule(new ConnectRunnable(serverAddress, maxSendRate), i * 500, TimeUnit.MILLISECONDS);
                }
                // wait for 4 seconds max
                connectLock.wait(4000);
            } catch (InterruptedException e) {
                // resume operation
            } catch (RejectedExecutionException e) {
                // The scheduler rejects work once it is shut down; the rejection is wrapped so
                // callers only handle IOException.
                throw new IOException("ConnectRunnable was rejected.", e);
            } finally {
                connectGeneration++;
            }
            // Interrupts running attempts and drops those not yet started; the scheduler cannot be
            // reused, which is why open() creates a new one.
            scheduler.shutdownNow(); // stop scheduled Runnables
            Connection connection;
            // Still null means no tunneling attempt succeeded before the wait ended.
            if (establishedConnection == null) {
                if (fallbackRoutingAddress != null) {
                    logger.debug("Falling back on routing connection: {}", fallbackRoutingAddress);
                    connection = createConnection(fallbackRoutingAddress, networkInterface, maxSendRate);
                } else {
                    throw new IOException("Connection could not be established.");
                }
            } else {
                logger.debug("Successfully connected to tunneling connection: {}", establishedConnection);
                connection = establishedConnection;
            }
            return connection;
        }
    }

    /**
     * Opens a tunneling or multicast connection to the KNX bus, depending on the passed parameter.
     *
     *
     * @param serverAddresses      list of tunneling socket addresses to try
     * @param routingAddresses     the multicast address for subnet communication
     * @param networkInterface      network interface for receiving multicast packets (optional)
     * @param connectionListener  optional connection listener
     * @param maxSendRate         max. packets transmitted per second, or 0 for not limiting the rate
     * @param acknowledgeUnknownPackets <code>true</code> to acknowledge tunneling requests with an unexpected sequence
     * @param waitForAck          <code>true</code> to wait for the ack of each tunneling request
     * @param suppressDuplicateAcks <code>true</code> to acknowledge a repeated tunneling request only once
     * @param timeoutSeconds      seconds without any packet from the server after which a tunnel counts as lost
     * @return connection object (is already connected and ready to use)
     * @throws IOException if the connection could not be established
     */
    public static Connection open(final List<InetSocketAddress> serverAddresses,
                                  final InetSocketAddress routingAddresses,
                                  final NetworkInterface networkInterface,
                                  final ConnectionListener connectionListener,
                                  final int maxSendRate, final boolean acknowledgeUnknownPackets, final boolean waitForAck,
                                  final boolean suppressDuplicateAcks, final int timeoutSeconds) throws IOException {
        Connection connection;
        Connection.acknowledgeUnknownPackets = acknowledgeUnknownPackets;
        Connection.waitForAck = waitForAck;
        Connection.suppressDuplicateAcks = suppressDuplicateAcks;
        Connection.timeoutSeconds = timeoutSeconds;
        // A new pool on every call, with one thread per tunneling address plus one for routing,
        // because connectWithFallback shuts the pool down.
        scheduler = Executors.newScheduledThreadPool(serverAddresses.size()
                + (routingAddresses != null ? 1 : 0));
        // Single-target cases connect directly without racing. With no addresses at all,
        // connectWithFallback schedules nothing, waits the full 4 s and throws.
        if (routingAddresses == null && serverAddresses.size() == 1) {
            /* Connect to single tunneling device. */
            connection = createConnection(serverAddresses.get(0), networkInterface, maxSendRate);
        } else if (serverAddresses.isEmpty() && routingAddresses != null) {
            /* Connect to subnet using routing. */
            connection = createConnection(routingAddresses, networkInterface, maxSendRate);
        } else {
            connection = connectWithFallback(serverAddresses, routingAddresses, networkInterface, maxSendRate);
        }
        /* Attach connection listener. */
        if (connection != null && connectionListener != null) {
            connection.addListener(connectionListener);
        }
        return connection;
    }

    /**
     * One tunneling attempt. Only the first success is kept; any later success closes its own
     * connection, so at most one tunneling connection stays open.
     */
    private static final class ConnectRunnable implements Runnable {
        private static final Logger logger = LoggerFactory.getLogger("Connection$ConnectRunnable");

        private InetSocketAddress serverAddress;
        private final int maxSendRate;
        private final long generation = connectGeneration;

        @Override
        public void run() {
            // Resolving here moves the DNS lookup onto the worker thread, so lookups for several
            // hosts overlap instead of blocking open().
            if (serverAddress.isUnresolved()) {
                serverAddress = resolveHost(serverAddress);
            }
            final Connection connection = new TunnelingConnection(serverAddress, maxSendRate,
                    acknowledgeUnknownPackets, waitForAck, suppressDuplicateAcks, timeoutSeconds);
            try {
                connection.connect();
            } catch (final IOException e) {
                logger.warn("Could not connect to {}", serverAddress, e);
                connection.close();
                return;
            }
            // The check and the assignment happen under connectLock, so two successful attempts
            // cannot both be kept.
            synchronized (connectLock) {
                if (establishedConnection == null && generation == connectGeneration) {
                    logger.debug("Successfully connected to {}", serverAddress);
                    establishedConnection = connection;
                    // Wakes the thread in connectWithFallback before its 4 s wait expires.
                    connectLock.notify();
                } else {
                    connection.close();
                }
            }
        }

        private ConnectRunnable(final InetSocketAddress serverAddress, final int maxSendRate) {
            this.serverAddress = serverAddress;
            this.maxSendRate = maxSendRate;
        }
    }

    /**
     * Two lowercase hex digits per byte, then trailing '0' characters are stripped. For example,
     * bytes 0x1A 0x20 0x00 give "1a2", and empty or all-zero data gives "".
     */
    private String toHexString(final byte[] data) {
        final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
        final List<Character> hexList = new ArrayList<>();
        for (final byte b : data) {
            final int value = b & 0xFF;
            hexList.add(HEX_CHARS[value >>> 4]);
            hexList.add(HEX_CHARS[value & 0x0F]);
        }
        // remove trailing 0
        Collections.reverse(hexList);
        // Stays true until the first non-'0' character from the end is reached.
        boolean takeOn = true;
        for (final Iterator<Character> iterator = hexList.iterator(); iterator.hasNext() && takeOn;) {
            final char c = (char) iterator.next();
            if (c == '0') {
                iterator.remove();
            } else {
                takeOn = false;
            }
        }
        Collections.reverse(hexList);
        final StringBuilder builder = new StringBuilder();
        for (final char c : hexList) {
            builder.append(c);
        }
        return builder.toString();
    }

    private static InetSocketAddress resolveHost(final InetSocketAddress unresolved) {
        // Creating the address from a host name performs a lookup; if the lookup fails, the result
        // is still unresolved.
        return new InetSocketAddress(unresolved.getHostName(), unresolved.getPort());
    }

    /**
     * Adds another listener.
     * @param listener the listener
     */
    void addListener(final ConnectionListener listener) {
        this.instanceLogger.debug("Adding ConnectionListener: {}", listener);
        listeners.add(listener);
    }

    /**
     * Sleeps if rate limiting is configured and {@link #minIntervalMs} milliseconds are not elapsed
     * since the last throttleSend() call.
     */
    synchronized void throttleSend() {
        // Example: with a 100 ms interval and a last send 30 ms ago, the call sleeps 70 ms.
        if (minIntervalMs > 0 && lastSendTime != 0) {
            final long timeSinceLast = System.currentTimeMillis() - lastSendTime;
            if (timeSinceLast < minIntervalMs) {
                try {
                    // An interrupt cuts the sleep short, and the send goes ahead early with the
                    // interrupt flag cleared.
                    Thread.sleep(minIntervalMs - timeSinceLast);
                } catch (InterruptedException ignore) { }
            }
        }
        // Taken after any sleep, so the interval is measured between actual send times.
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * Notifies listeners that the connection is established and ready to use.
     */
    final void fireConnected() {
        // Listeners run on the calling thread; an exception from one listener stops the remaining
        // ones from being notified.
        for (final ConnectionListener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * Notifies listeners that a new frame has been received over the connection.
     * @param frame the frame
     * @param sender the sender's address
     */
    final void fireFrameReceived(final LDataFrame frame, final InetAddress sender) {
        for (final ConnectionListener listener : listeners) {
            listener.onFrameReceived(frame, sender);
        }
    }

    /**
     * Notifies listeners that the connection has been closed due to an unexpected error.
     */
    final void fireClosedUnexpectedly(final String message, final IOException reason, final ErrorCode errorCode) {
        instanceLogger.debug("fireOnConnectionClosedUnexpectedly() notifying {} ConnectionListeners", listeners.size());
        for (final ConnectionListener listener : listeners) {
            instanceLogger.debug("fireOnConnectionClosedUnexpectedly() notifying ConnectionListener {} ", listener);
            listener.onClosedUnexpectedly(message, reason, errorCode);
        }
    }

    /**
     * Creates a string describing a packet.
     * @param packet the packet
     * @return the string reflecting the packet
     */
    String describePacket(final DatagramPacket packet) {
        final StringBuilder builder = new StringBuilder();
        // Format is "address: port - hex"; the hex covers the whole backing buffer, not only the
        // received length.
        builder.append(packet.getAddress()).append(": ").append(packet.getPort()).append(" - ")
               .append(toHexString(packet.getData()));
        return builder.toString();
    }

    /**
     * Removes a listener which has been added before.
     */
    public void removeListener(final ConnectionListener listener) {
        this.instanceLogger.debug("Removing ConnectionListener: {}", listener);
        listeners.remove(listener);
    }

    /**
     * Sends a frame over the connection.
     *
     * @param frame knxProtocol frame
     * @throws IOException if the frame could not be sent
     */
    public abstract void sendFrame(LDataFrame frame) throws IOException;

    /**
     * Sends an APDU to a destination.
     *
     * @param dst  receiver
     * @param apdu application data
     * @throws IOException if the APDU could not be sent
     */
    public final void sendApdu(final KnxAddress dst, final Apdu apdu) throws IOException {
        // The message code, priority LOW, hop count 6 and source ZERO come from the subclass
        // builder and its defaults.
        final Tpdu npdu = Tpdu.fromApdu(apdu);
        final LDataFrame frame = newFrameBuilder(dst, npdu).build();
        sendFrame(frame);
    }

    /**
     * <em>Immediately</em> Closes the connection, no matter whether the connection is in a tunneling or routing state.
     */
    public abstract void close();

    /**
     * Creates a new builder for a frame to be sent over this connection. The builder is pre configured with the
     * correct cEMI message code {@link knx.protocol.CemiMessageCode#L_DATA_REQ} or
     * {@link knx.protocol.CemiMessageCode#L_DATA_IND}, depending on
     * the type of connection.
     *
     * @param destination the frame's destination
     * @param npdu NPDU carrying the frame
     * @return a new builder
     */
    public abstract LDataFrame.LDataBuilder newFrameBuilder(final KnxAddress destination, final Tpdu npdu);

    public abstract void connect() throws IOException;
}
