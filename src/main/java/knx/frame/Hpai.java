/*
 * Holds a host protocol, IPv4 address and port, serialised as an eight-byte structure: a length
 * byte, the protocol code, four address bytes and a two-byte port. of builds one from a socket
 * address and always marks it UDP, while parse takes the protocol from the incoming data. writeTo
 * emits the same layout, and length is fixed at 8.
 */
package knx.frame;

import knx.protocol.HostProtocol;
import knx.protocol.KnxException;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class Hpai extends KnxPayload {
    
    public static final InetSocketAddress wildcardEndpoint = new InetSocketAddress("0.0.0.0", 0);

    static {
        Hpai.of(wildcardEndpoint);
    }

    private final HostProtocol protocol;
    private final InetAddress address;
    private final int port;

    private Hpai(HostProtocol protocol, InetAddress address, int port) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
    }

    private static Hpai create(InetAddress address, int port) {
        // Rejects 16-byte IPv6 addresses with IllegalArgumentException, because writeTo always
        // writes exactly four address bytes.
        if (address.getAddress().length != 4) {
            throw new IllegalArgumentException("not an IPV4 address");
        }
        return new Hpai(HostProtocol.UDP, address, port);
    }

    public static Hpai of(InetSocketAddress endpoint) {
        return create(endpoint.getAddress(), endpoint.getPort());
    }

    public static Hpai parse(PacketReader reader) {
        // Structure length
        if (reader.readByte() != 8) {
            throw new KnxException("Unexpected length of HPAI");
        }

        HostProtocol protocol = HostProtocol.fromCode(reader.readByte());
        try {
            byte[] address = new byte[4];
            reader.readBytes(address);
            InetAddress hostAddress = InetAddress.getByAddress(address);
            int port = reader.readShort();
            return new Hpai(protocol, hostAddress, port);
        } catch (UnknownHostException ex) {
            throw new KnxException("Error parsing InetAddress from HPAI", ex);
        }
    }

    @Override
    public int length() {
        return 8;
    }

    @Override
    public void writeTo(PacketWriter writer) {
        writer.writeByte(8); // structure length
        writer.writeByte(protocol.getCode()); // host protocol
        writer.writeBytes(address.getAddress()); // the IPV4 address
        writer.writeShort(port); // the port
    }

    @Override
    public String toString() {
        return protocol.toString() + address + ":" + port;
    }

}
