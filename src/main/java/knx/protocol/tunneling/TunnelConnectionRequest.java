/*
 * Tunnel connection request info made of the TUNNEL_CONNECTION type and an individual address.
 * writeTo emits a length byte of 4, the type code and the address, and length reports that same 4.
 */
package knx.protocol.tunneling;

import knx.frame.ConnectionRequestInfo;
import knx.protocol.ConnectionType;
import knx.protocol.IndividualAddress;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;

public class TunnelConnectionRequest extends ConnectionRequestInfo {
    private final IndividualAddress address;

    private TunnelConnectionRequest(IndividualAddress address) {
        super(ConnectionType.TUNNEL_CONNECTION);
        this.address = address;
    }

    /**
     * Consumes only the address, so the reader must already be past the length and type bytes that
     * writeTo emits.
     */
    public static TunnelConnectionRequest readFrom(PacketReader reader) {
        IndividualAddress individualAddress = IndividualAddress.read(reader);
        return new TunnelConnectionRequest(individualAddress);
    }

    @Override
    public int length() {
        return 4;
    }

    @Override
    public void writeTo(PacketWriter writer) {
        writer.writeByte(0x04); // Structure length
        writer.writeByte(type.getCode());
        address.writeTo(writer);
    }

    public IndividualAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "[type:"+type+", address:"+address+"]";
    }
}
