/*
 * Routing indication packet whose body is a cEMI frame. fromServiceMessage wraps an outgoing
 * LDataFrame; readFrom ignores its length argument and lets CemiFrame.read decide how many bytes
 * it consumes.
 */
package knx.protocol.routing;

import knx.frame.CemiFrame;
import knx.frame.LDataFrame;
import knx.frame.ServicePacket;
import knx.protocol.PacketReader;
import knx.protocol.ServiceType;

public class RoutingIndication extends ServicePacket<CemiFrame<?>> {

    private RoutingIndication(CemiFrame<?> cemi) {
        super(ServiceType.ROUTING_INDICATION, cemi);
    }

    public static RoutingIndication fromServiceMessage(LDataFrame frame) {
        return new RoutingIndication(frame);
    }

    public static RoutingIndication readFrom(PacketReader reader, int length) {
        CemiFrame cemi = CemiFrame.read(reader);
        return new RoutingIndication(cemi);
    }

    public CemiFrame<?> getCemi() {
        return body;
    }
}
