/*
 * Tunnel connection info that asks for a tunnel layer, written as a fixed four-byte structure:
 * length 4, connection type code, layer value and a reserved zero.
 */
package knx.protocol.tunneling;

import knx.frame.ConnectionRelatedFrame;
import knx.protocol.ConnectionType;
import knx.protocol.PacketWriter;
import knx.protocol.TunnelLayer;

public class TunnelLayerConnection extends ConnectionRelatedFrame {
    private final TunnelLayer layer;

    public TunnelLayerConnection(TunnelLayer layer) {
        super(ConnectionType.TUNNEL_CONNECTION);
        this.layer = layer;
    }

    @Override
    public int length() {
        // Must stay equal to the four bytes writeTo writes and to its leading length byte.
        return 4;
    }

    @Override
    public void writeTo(PacketWriter writer) {
        writer.writeByte(0x04); // Structure length
        writer.writeByte(type.getCode());
        writer.writeByte(layer.getValue());
        writer.writeByte(0x00); // Reserved
    }

    @Override
    public String toString() {
        return "[type:" + type + ", layer:" + layer + "]";
    }
}
