/*
 * Reads a connection request info block: a length byte, a connection-type byte, then type-specific
 * data; only the tunnel type is decoded.
 */
package knx.frame;

import knx.protocol.ConnectionType;
import knx.protocol.KnxException;
import knx.protocol.PacketReader;
import knx.protocol.tunneling.TunnelConnectionRequest;

public abstract class ConnectionRequestInfo extends KnxPayload {
    protected final ConnectionType type;

    protected ConnectionRequestInfo(final ConnectionType type) {
        this.type = type;
    }

    /**
     * Reads one ConnectionRequestInfo instance from a PacketReader.
     */
    public static ConnectionRequestInfo read(final PacketReader reader) {
        final int length = reader.readByte();
        final ConnectionType type = ConnectionType.fromCode(reader.readByte());
        switch (type) {
        case DEVICE_MGMT_CONNECTION:
        case REMLOG_CONNECTION:
        case REMCONF_CONNECTION:
        case OBJSVR_CONNECTION:
            // The four other listed types are rejected with KnxException rather than skipped.
            throw new KnxException("CRD for " + type + " not yet supported");
        case TUNNEL_CONNECTION:
            // The tunnel block must declare length 4; TunnelConnectionRequest reads the rest from
            // the position after the type byte.
            if (length != 4) {
                throw new KnxException("Unexpected length of CRD");
            }
            return TunnelConnectionRequest.readFrom(reader);
        default:
            throw new IllegalStateException();
        }
    }
}
