package knx.frame;

import knx.protocol.PacketWriter;

public abstract class KnxPayload {
    /**
     * Returns a new writer on every call. length() must match what writeTo writes, because
     * enclosing frames derive length fields from it.
     */
    public PacketWriter serialize() {
        final PacketWriter writer = new PacketWriter();
        writeTo(writer);
        return writer;
    }

    /**
     * Returns the length of the payload when written to a PacketWriter.
     */
    public abstract int length();

    /**
     * Writes the payload to a PacketWriter.
     */
    public abstract void writeTo(final PacketWriter target);
}
