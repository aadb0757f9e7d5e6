/*
 * Exchanges KNX frames over UDP multicast with a routing group. connect opens a MulticastSocket on
 * the group's port, joins the group and starts a Receiver thread that parses each datagram and
 * passes L_Data frames from routing indications to the listeners. sendFrame wraps a frame in a
 * routing indication, waits for the inherited send-rate limit and sends it to the group. The
 * volatile socket is shared by senders, the Receiver and closeInternal; null means not connected
 * or closed, so connect must run before sending.
 */
package knx.connection;

import knx.frame.CemiFrame;
import knx.frame.LDataFrame;
import knx.frame.ServicePacket;
import knx.frame.Tpdu;
import knx.protocol.KnxAddress;
import knx.protocol.KnxException;
import knx.protocol.PacketWriter;
import knx.protocol.routing.RoutingIndication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to a KNX bus via multicast routing.
 *
 */
public class RoutingConnection extends Connection {
    /**
     * Read without a lock by senders and the Receiver, so each copies it into a local before use.
     */
    private volatile MulticastSocket socket;

    private Receiver receiver;

    private final NetworkInterface networkInterface;

    RoutingConnection(final InetSocketAddress serverAddress, final NetworkInterface networkInterface,
                      final int maxSendRate) {
        super("RoutingConnection", serverAddress, maxSendRate);
        this.networkInterface = networkInterface;
    }

    @Override
    public void sendFrame(final LDataFrame frame) throws IOException {
        transmit(RoutingIndication.fromServiceMessage(frame));
    }

    @Override
    public void close() {
        closeInternal(null, null);
    }

    /**
     * Synchronized so a close from the caller and one from the Receiver run one at a time; the
     * second finds the socket null and returns.
     */
    private synchronized void closeInternal(final String reason, final IOException exception) {
        // a null socket marks the connection as already closed
        if (socket == null) {
            return;
        }
        try {
            // Set before the socket closes so the Receiver, whose blocked receive then fails with
            // a SocketException, treats it as a deliberate close and exits without reporting.
            receiver.closed = true;
            socket.close();
        } finally {
            socket = null;
            receiver = null;
        }
        // Only closes caused by a receiver failure pass a reason, and only those notify listeners,
        // with a null error code.
        if (reason == null) {
            instanceLogger.debug("Connection has been closed");
        } else {
            instanceLogger.debug("Connection closed unexpectedly: {}", reason, exception);
            this.fireClosedUnexpectedly(reason, exception, null);
        }
    }

    /**
     * Processes a received UDP multicast packet and notifies listeners if the packet is a routing indication
     * containing a cEMI L_Data frame.
     *
     * @param packet the packet received via multicast
     */
    private void handlePacket(final DatagramPacket packet) {
        // Datagrams that parse but are not routing indications, or carry a non-L_Data cEMI frame,
        // are dropped.
        try {
            final ServicePacket message = ServicePacket.parse(packet);
            instanceLogger.debug("Received {}", message);
            if (message instanceof RoutingIndication) {
                CemiFrame<?> cemi = ((RoutingIndication) message).getCemi();
                if (cemi instanceof LDataFrame) {
                    final LDataFrame ldataFrame = (LDataFrame) cemi;
                    this.fireFrameReceived(ldataFrame, packet.getAddress());
                }
            }
        } catch (final KnxException e) {
            // Packets that fail parsing with KnxException are only logged, and the dump is built
            // only when debug logging is on.
            if (instanceLogger.isDebugEnabled()) {
                instanceLogger.debug("Received unknown packet {}: {}", new PacketWriter(packet.getData(),
                                                                                        packet.getLength()),
                             e.getMessage());
            }
        }
    }

    /**
     * Sends a routing message to the server, optionally with rate limitation.
     */
    private void transmit(final ServicePacket<?> message) throws IOException {
        throttleSend();
        // One read of the volatile field, so a concurrent close cannot turn it null between the
        // check and the send.
        final MulticastSocket checkedSocket = socket;
        if (checkedSocket == null) {
            throw new IOException("Connection closed");
        }
        instanceLogger.debug("Sending {}", message);
        final PacketWriter serialized = message.serialize();
        checkedSocket.send(new DatagramPacket(serialized.getBuffer(), serialized.getLength(), serverAddress));
    }

    /**
     * Establishes the connection to the bus.
     * @throws IOException if the connection could not be established
     */
    @Override
    public void connect() throws IOException {
        // A second connect on an open connection is rejected; after close the socket is null and
        // connect may run again.
        if (socket != null) {
            throw new IllegalStateException("Connection already established");
        }
        if (serverAddress.isUnresolved()) {
            throw new IOException("Server address could not be resolved: " + serverAddress);
        }
        final InetAddress address = serverAddress.getAddress();
        if (!address.isMulticastAddress()) {
            throw new IOException("Server address is not a multicast address: " + serverAddress);
        }
        socket = new MulticastSocket(serverAddress.getPort());
        try {
            if (networkInterface == null) {
                instanceLogger.warn("No NetworkInterface specified");
                socket.joinGroup(address);
            } else {
                socket.joinGroup(new InetSocketAddress(address, serverAddress.getPort()), networkInterface);
            }
        } catch (final IOException e) {
            // Resetting to null on a failed join keeps the connection marked closed so connect can
            // be retried.
            socket.close();
            socket = null;
            throw e;
        }
        // initialize receiver and start receiving loop
        receiver = new Receiver();
        // Started only after the join succeeded; lastSendTime is then cleared so throttleSend does
        // not delay the first send.
        receiver.start();
        // reset rate limiting
        lastSendTime = 0;
    }

    @Override
    public LDataFrame.LDataBuilder newFrameBuilder(final KnxAddress destination, final Tpdu npdu) {
        return LDataFrame.LDataBuilder.forIndication(destination, npdu);
    }

    private final class Receiver extends Thread {
        private final Logger logger = LoggerFactory.getLogger("RoutingConnection$Receiver");
        /**
         * One 1000-byte packet is reused for every receive; longer datagrams are cut to 1000
         * bytes.
         */
        private final DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        private volatile boolean closed = false;

        @Override
        public void run() {
            while (!closed) {
                final MulticastSocket mySocket = socket;
                if (mySocket == null) {
                    // connection closed, terminate this thread
                    return;
                }
                try {
                    // Restores full capacity, since each receive shrinks the packet length to the
                    // size of the last datagram.
                    packet.setLength(1000);
                    mySocket.receive(packet);
                    logger.debug("Received packet: {}", describePacket(packet));
                } catch (final SocketException e) {
                    // After close was requested this exception is the expected wake-up and ends
                    // the thread quietly.
                    if (closed) {
                        return;
                    }
                    closeInternal("SocketException in receiver thread", e);
                    return;
                } catch (final IOException e) {
                    closeInternal("IOException in receiver thread", e);
                    return;
                }
                // Runs on the receiver thread, so listeners are called from it and a slow listener
                // delays the next receive.
                handlePacket(packet);
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RoutingConnection{");
        sb.append("instanceNumber=").append(instanceNumber);
        sb.append('}');
        return sb.toString();
    }
}
