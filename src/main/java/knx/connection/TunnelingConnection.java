/*
 * Runs one tunnel to a KNXnet/IP server over a connected UDP socket plus two threads started by
 * connect: one receives and handles packets, one sends heartbeats and checks for silence. The
 * socket field is the shared liveness flag: every loop reads it, and closeInternal nulls it once
 * under this object's monitor, so the first close reason wins and later closes do nothing.
 * sendFrame and the receiver meet on ackLock: the sender waits there until ackedSequence equals
 * its sequence, and the receiver sets that field and wakes it. Accepted L_DATA indications go to
 * fireFrameReceived.
 */
package knx.connection;

import knx.connection2.ConnectRequest;
import knx.connection2.ConnectResponse;
import knx.connection2.ConnectionStateRequest;
import knx.connection2.ConnectionStateResponse;
import knx.connection2.DisconnectRequest;
import knx.connection2.DisconnectResponse;
import knx.frame.CemiFrame;
import knx.frame.LDataFrame;
import knx.frame.ServicePacket;
import knx.frame.Tpdu;
import knx.protocol.CemiMessageCode;
import knx.protocol.ErrorCode;
import knx.protocol.KnxAddress;
import knx.protocol.KnxException;
import knx.protocol.PacketWriter;
import knx.protocol.tunneling.TunnelingAck;
import knx.protocol.tunneling.TunnelingRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Connection to a KNX bus through a KNXnet/IP tunneling server (UDP unicast): connect request,
 * tunneling requests with sequence numbers and acks, a connection-state heartbeat every 60 s, and
 * a disconnect request on close. With waitForAck every request waits 1 s for its ack and is sent
 * once more before the connection counts as lost. A request from the server with an unexpected
 * sequence is dropped unless acknowledgeUnknownPackets is set; a repeated one is acknowledged
 * again unless suppressDuplicateAcks is set. timeoutSeconds without any packet from the server
 * (0: no limit) close the connection.
 */
public class TunnelingConnection extends Connection {
    /**
     * Used only while waiting for the connect response; the timeout goes back to 0 once connected.
     */
    private static final int RESPONSE_TIMEOUT_MS = 10000;
    private static final int ACK_TIMEOUT_MS = 1000;
    private static final long HEARTBEAT_MS = 60000;

    private final boolean acknowledgeUnknownPackets;
    private final boolean waitForAck;
    private final boolean suppressDuplicateAcks;
    /**
     * Zero turns the silence check off; for example timeoutSeconds 30 gives 30000.
     */
    private final long timeoutMs;
    /**
     * Volatile because closeInternal nulls it from whichever thread closes while the receiver and
     * heartbeat loops read it.
     */
    private volatile DatagramSocket socket;
    private int channel;
    /**
     * Both counters are 8 bits wide and wrap from 255 to 0 through the & 0xff masks.
     */
    private int sendSequence;
    private int receiveSequence;
    private final Object ackLock = new Object();
    /**
     * -1 stands for no ack, since no real sequence is negative.
     */
    private int ackedSequence = -1;
    private volatile long lastReceived;
    private Thread receiver;
    private Thread heartbeat;

    TunnelingConnection(final InetSocketAddress serverAddress, final int maxSendRate,
                        final boolean acknowledgeUnknownPackets, final boolean waitForAck,
                        final boolean suppressDuplicateAcks, final int timeoutSeconds) {
        super("TunnelingConnection", serverAddress, maxSendRate);
        this.acknowledgeUnknownPackets = acknowledgeUnknownPackets;
        this.waitForAck = waitForAck;
        this.suppressDuplicateAcks = suppressDuplicateAcks;
        this.timeoutMs = timeoutSeconds * 1000L;
    }

    @Override
    public void connect() throws IOException {
        // A live socket means connected; after a close the field is null and connect can run
        // again.
        if (socket != null) {
            throw new IllegalStateException("Connection already established");
        }
        if (serverAddress.isUnresolved()) {
            throw new IOException("Server address could not be resolved: " + serverAddress);
        }
        final DatagramSocket newSocket = new DatagramSocket();
        try {
            // Connecting the socket limits it to the server's datagrams and lets transmit send
            // packets without an address.
            newSocket.connect(serverAddress);
            newSocket.setSoTimeout(RESPONSE_TIMEOUT_MS);
            // Set before the first transmit, because transmit and endpoint both read the field.
            socket = newSocket;
            transmit(ConnectRequest.create(endpoint()));
            final ConnectResponse response = awaitConnectResponse(newSocket);
            if (response.getError() != ErrorCode.E_NO_ERROR) {
                throw new ConnectionException("Connect request refused by " + serverAddress, response.getError());
            }
            channel = response.getChannel();
            // From here receive blocks without limit; detecting a silent server is left to the
            // heartbeat thread.
            newSocket.setSoTimeout(0);
        } catch (IOException | KnxException e) {
            socket = null;
            newSocket.close();
            // Parse errors reach the caller wrapped, so connect only ever throws IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        sendSequence = 0;
        receiveSequence = 0;
        lastSendTime = 0;
        // The silence timeout counts from the moment of connecting.
        lastReceived = System.currentTimeMillis();
        receiver = new Thread(this::receive, "TunnelingConnection-" + instanceNumber);
        receiver.start();
        heartbeat = new Thread(this::heartbeat, "TunnelingHeartbeat-" + instanceNumber);
        heartbeat.start();
        instanceLogger.debug("Connected to {} on channel {}", serverAddress, channel);
    }

    private InetSocketAddress endpoint() {
        return new InetSocketAddress(socket.getLocalAddress(), socket.getLocalPort());
    }

    private ConnectResponse awaitConnectResponse(final DatagramSocket s) throws IOException {
        // A datagram longer than 1000 bytes is cut off at the buffer size.
        final DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        while (true) {
            try {
                // Each receive waits up to RESPONSE_TIMEOUT_MS, and packets of other types are
                // skipped, so steady unrelated traffic can stretch the wait.
                s.receive(packet);
            } catch (SocketTimeoutException e) {
                throw new IOException("No connect response from " + serverAddress, e);
            }
            final ServicePacket<?> message = ServicePacket.parse(packet);
            if (message instanceof ConnectResponse) {
                return (ConnectResponse) message;
            }
        }
    }

    private void transmit(final ServicePacket<?> message) throws IOException {
        final DatagramSocket checkedSocket = socket;
        if (checkedSocket == null) {
            throw new IOException("Connection closed");
        }
        instanceLogger.debug("Sending {}", message);
        final PacketWriter serialized = message.serialize();
        checkedSocket.send(new DatagramPacket(serialized.getBuffer(), serialized.getLength()));
    }

    @Override
    public void sendFrame(final LDataFrame frame) throws IOException {
        throttleSend();
        // Holding ackLock for the whole exchange lets only one request be in flight; ackLock.wait
        // releases the monitor so the receiver can record the ack.
        synchronized (ackLock) {
            final int sequence = sendSequence;
            sendSequence = (sendSequence + 1) & 0xff;
            final TunnelingRequest request = TunnelingRequest.create(channel, sequence, frame);
            // Cleared so that only an ack arriving after this point, and not one left over from an
            // earlier request, can satisfy the wait.
            ackedSequence = -1;
            // The repeat reuses the same request and sequence.
            for (int attempt = 0; attempt < 2; attempt++) {
                transmit(request);
                if (!waitForAck) {
                    return;
                }
                final long end = System.currentTimeMillis() + ACK_TIMEOUT_MS;
                // The remaining time is recomputed from the deadline, so a wake-up for another
                // sequence does not restart the wait: a notify at 300 ms leaves about 700 ms.
                for (long left = ACK_TIMEOUT_MS; ackedSequence != sequence && left > 0;
                     left = end - System.currentTimeMillis()) {
                    try {
                        ackLock.wait(left);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before the IOException leaves.
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting for an ack", e);
                    }
                }
                if (ackedSequence == sequence) {
                    return;
                }
            }
        }
        // Reached only when acks are awaited and both attempts timed out; closing happens after
        // ackLock is released, since closeInternal locks this object.
        final IOException e = new IOException("No ack from " + serverAddress);
        closeInternal("Tunneling request was not acknowledged", e, null);
        throw e;
    }

    private void receive() {
        final DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        while (true) {
            // The field is read again on every turn, so a close ends the loop.
            final DatagramSocket mySocket = socket;
            if (mySocket == null) {
                return;
            }
            try {
                // receive shrinks the length to the last datagram, so it is reset before each
                // call.
                packet.setLength(1000);
                mySocket.receive(packet);
            } catch (final SocketException e) {
                // Closing the socket makes receive throw; when the field is already null that is a
                // normal close and is not reported.
                if (socket != null) {
                    closeInternal("SocketException in receiver thread", e, null);
                }
                return;
            } catch (final IOException e) {
                closeInternal("IOException in receiver thread", e, null);
                return;
            }
            // Any datagram, even one that fails to parse, refreshes the silence timer.
            lastReceived = System.currentTimeMillis();
            try {
                handle(ServicePacket.parse(packet));
            } catch (final KnxException | IOException e) {
                // Parse errors and failed ack sends are only logged, and the loop keeps running.
                instanceLogger.debug("Could not handle packet {}: {}", describePacket(packet), e.getMessage());
            }
        }
    }

    private void handle(final ServicePacket<?> message) throws IOException {
        instanceLogger.debug("Received {}", message);
        if (message instanceof TunnelingRequest) {
            final TunnelingRequest request = (TunnelingRequest) message;
            if (request.getChannelId() != channel) {
                return;
            }
            final int sequence = request.getSequence();
            // A repeated request (the previous sequence) is not delivered again.
            final boolean repeated = sequence == ((receiveSequence - 1) & 0xff);
            // A repeat is dropped when suppressDuplicateAcks is set, otherwise acked and not
            // delivered; the expected sequence is acked and delivered; any other is dropped unless
            // acknowledgeUnknownPackets is set, in which case it is acked and delivered.
            if (repeated ? suppressDuplicateAcks : sequence != receiveSequence && !acknowledgeUnknownPackets) {
                return;
            }
            transmit(TunnelingAck.fromRequest(request));
            if (repeated) {
                return;
            }
            // Counting goes on from the packet's own sequence, so an accepted unexpected request
            // also resets the expected value.
            receiveSequence = (sequence + 1) & 0xff;
            final CemiFrame<?> cemi = request.getCemi();
            // Other cEMI codes are acked but not passed on.
            if (cemi instanceof LDataFrame && cemi.getMessageCode() == CemiMessageCode.L_DATA_IND) {
                fireFrameReceived((LDataFrame) cemi, serverAddress.getAddress());
            }
        } else if (message instanceof TunnelingAck) {
            final TunnelingAck ack = (TunnelingAck) message;
            // An ack with an error is ignored, so the sender keeps waiting and then repeats.
            if (ack.getChannelId() != channel || ack.getError() != ErrorCode.E_NO_ERROR) {
                return;
            }
            synchronized (ackLock) {
                ackedSequence = ack.getSequence();
                ackLock.notifyAll();
            }
            // Called on every accepted ack, not just the first.
            fireConnected();
        } else if (message instanceof ConnectionStateResponse) {
            final ConnectionStateResponse response = (ConnectionStateResponse) message;
            if (response.getError() != ErrorCode.E_NO_ERROR) {
                closeInternal("Connection state error", null, response.getError());
            }
        } else if (message instanceof DisconnectRequest) {
            // The response goes out before closeInternal nulls the socket that transmit needs.
            transmit(DisconnectResponse.create(channel, ErrorCode.E_NO_ERROR));
            closeInternal("Disconnected by the server", null, null);
        }
    }

    private void heartbeat() {
        while (socket != null) {
            try {
                // The sleep is the shorter of 60 s and the timeout, so with timeoutSeconds 20 the
                // silence check and the state request both happen every 20 s.
                Thread.sleep(timeoutMs > 0 ? Math.min(HEARTBEAT_MS, timeoutMs) : HEARTBEAT_MS);
                if (timeoutMs > 0 && System.currentTimeMillis() - lastReceived > timeoutMs) {
                    closeInternal("No packet from the server for " + timeoutMs / 1000 + " s", null, null);
                    return;
                }
                transmit(ConnectionStateRequest.create(channel));
            } catch (InterruptedException | IOException e) {
                // closeInternal interrupts the sleep, and a transmit after close throws; either
                // one ends the thread.
                return;
            }
        }
    }

    @Override
    public void close() {
        // A failed disconnect request is logged, and closing goes on.
        if (socket != null) {
            try {
                transmit(DisconnectRequest.create(channel, endpoint()));
            } catch (IOException e) {
                instanceLogger.debug("Could not send disconnect request", e);
            }
        }
        // A null reason marks a requested close, which fires no listener.
        closeInternal(null, null, null);
    }

    /**
     * Locks this object, not ackLock; only the first caller finds a socket, and later calls return
     * at once.
     */
    private synchronized void closeInternal(final String reason, final IOException exception,
                                            final ErrorCode errorCode) {
        final DatagramSocket mySocket = socket;
        if (mySocket == null) {
            return;
        }
        socket = null;
        // Closing the socket unblocks the receiver's receive, which then finds the field null and
        // exits without reporting.
        mySocket.close();
        if (heartbeat != null) {
            // Interrupting wakes the heartbeat from its sleep at once; the receiver is stopped by
            // the socket close instead.
            heartbeat.interrupt();
        }
        if (reason == null) {
            instanceLogger.debug("Connection has been closed");
        } else {
            instanceLogger.debug("Connection closed unexpectedly: {}", reason, exception);
            fireClosedUnexpectedly(reason, exception, errorCode);
        }
    }

    @Override
    public LDataFrame.LDataBuilder newFrameBuilder(final KnxAddress destination, final Tpdu npdu) {
        return LDataFrame.LDataBuilder.forRequest(destination, npdu);
    }

    @Override
    public String toString() {
        return "TunnelingConnection{instanceNumber=" + instanceNumber + ", server=" + serverAddress
                + ", channel=" + channel + '}';
    }
}
