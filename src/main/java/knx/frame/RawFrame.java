/*
 * Payload made of a byte array written out unchanged; its length is the array length, and Apdu
 * builds on it.
 */
package knx.frame;

import knx.protocol.PacketWriter;

public class RawFrame extends KnxPayload {
    protected final byte[] payload;

    RawFrame(final byte... payload) {
        this.payload = payload;
    }

    @Override
    public int length() {
        return payload.length;
    }

    @Override
    public void writeTo(final PacketWriter target) {
        target.writeBytes(payload);
    }
}
