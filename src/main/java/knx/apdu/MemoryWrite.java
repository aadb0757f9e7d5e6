/*
 * Wraps a memory write APDU. The first byte is 0x02 and the top two bits of the second byte are
 * 10; its low six bits give a count, bytes 2 and 3 a big-endian address, and the later bytes are
 * the data shown in hex.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class MemoryWrite extends Apdu {

    private MemoryWrite(byte... payload) {
        super(payload);
    }

    private int getAddress() {
        byte[] p = payload;
        return ((p[2] & 0xFF) << 8) + (p[3] & 0xFF);
    }

    private int getNumber() {
        return payload[1] & 0x3F;
    }

    public static MemoryWrite of(byte... payload) {

        // The check <= 4 demands at least one data byte after the address, whereas a response may
        // have no data at all.
        if (payload.length <= 4 || payload[0] != 0x02 || (payload[1] & 0xC0) != 0x80) {
            throw new KnxException("Invalid MemoryWrite: " + HexFormatter.format(payload));
        }
        return new MemoryWrite(payload);
    }

    @Override
    public String toString() {
        return "[MemoryWrite number:" + getNumber() + ", address:0x" + Integer.toHexString(getAddress()) + ", data:"
                + HexFormatter.formatRange(payload, 4, payload.length) + "]";
    }
}
