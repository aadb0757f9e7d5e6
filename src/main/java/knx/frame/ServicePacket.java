/*
 * Frames a KNXnet/IP packet: a six-byte header of header size 6, version 0x10, a two-byte service
 * code and a two-byte total length, followed by a typed body. writeTo emits the header and then
 * has the body write itself, and length is the header plus the body. parse wraps a received
 * DatagramPacket in a PacketReader, validates the header, and checks that enough bytes remain. It
 * then dispatches on the service type to the matching parser, which reads the body from the same
 * reader.
 */
package knx.frame;

import knx.connection2.ConnectResponse;
import knx.connection2.ConnectionStateResponse;
import knx.connection2.DisconnectRequest;
import knx.connection2.DisconnectResponse;
import knx.protocol.KnxException;
import knx.protocol.PacketReader;
import knx.protocol.ServiceType;
import knx.protocol.PacketWriter;
import knx.protocol.routing.RoutingIndication;
import knx.protocol.tunneling.TunnelingAck;
import knx.protocol.tunneling.TunnelingRequest;

import java.net.DatagramPacket;

public class ServicePacket<M extends ServiceBody> extends KnxPayload {

    private final ServiceType service;
    protected final M body;

    protected ServicePacket(ServiceType service, M body) {
        this.service = service;
        this.body = body;
    }

    @Override
    public int length() {
        return 6 + body.length();
    }

    @Override
    public void writeTo(PacketWriter buffer) {
        buffer.writeByte(6); // header size
        buffer.writeByte(16); // the KNX net/IP version
        buffer.writeShort(service.getCode()); // service type identifier
        // The total length includes the six header bytes, so a 4-byte body is announced as 10.
        buffer.writeShort(6 + body.length());
        body.writeTo(buffer);
    }

    @Override
    public String toString() {
        return service + ":" + body;
    }

    private static ServicePacket<?> parseFrame(PacketReader reader) {

        // Ensures all six header bytes exist before any of them is read.
        if (reader.remaining() < 6) {
            throw new KnxException("no header");
        }
        int headerSize = reader.readByte();
        if (headerSize != 6) {
            throw new KnxException("invalid header size");
        }
        int version = reader.readByte();
        if (version != 0x10) {
            throw new KnxException("invalid KNX net/IP version");
        }

        ServiceType service = ServiceType.fromCode(reader.readShort());

        // the size reported in the frame includes the header
        int messageSize = reader.readShort() - 6;

        // A declared total below 6, for example 4 giving -2, cannot even cover the header.
        if (messageSize < 0) {
            throw new KnxException("invalid message body size: " + messageSize);
        }

        // Trailing extra bytes are allowed; only a shortfall is rejected.
        if (reader.remaining() < messageSize) {
            throw new KnxException("invalid message body size: " + messageSize + " of " + reader.remaining());
        }

        // The connect-response, routing and tunneling parsers receive the body size; the
        // connection-state and disconnect parsers are called without it.
        switch (service) {
        case CORE_CONNECT_RESPONSE:
            return ConnectResponse.parse(reader, messageSize);
        case CORE_CONNECTIONSTATE_RESPONSE:
            return ConnectionStateResponse.parse(reader);
        case CORE_DISCONNECT_REQUEST:
            return DisconnectRequest.parse(reader);
        case CORE_DISCONNECT_RESPONSE:
            return DisconnectResponse.parse(reader);
        case ROUTING_INDICATION:
            return RoutingIndication.readFrom(reader, messageSize);
        case TUNNELING_REQUEST:
            return TunnelingRequest.readFrom(reader, messageSize);
        case TUNNELING_ACK:
            return TunnelingAck.readFrom(reader, messageSize);
        // Service types outside these seven cases are rejected with their hex code.
        default:
            throw new KnxException("Unsupported service type: 0x" + Integer.toHexString(service.getCode()));
        }
    }

    public static ServicePacket<?> parse(DatagramPacket packet) {
        return ServicePacket.parseFrame(new PacketReader(packet));
    }
}
