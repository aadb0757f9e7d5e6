package knx.frame;

/**
 * Body of a KNX packet, written into a {@link knx.protocol.PacketWriter}.
 */
public abstract class ServiceBody extends KnxPayload {
}
