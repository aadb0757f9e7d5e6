/*
 * Wraps a four-byte memory read APDU. The first byte is 0x02 and the top two bits of the second
 * byte are clear; its low six bits give the byte count, and bytes 2 and 3 give a big-endian 16-bit
 * address.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class MemoryRead extends Apdu {

    private MemoryRead(byte... payload) {
        super(payload);
    }

    /**
     * For example, bytes 0x01 and 0x20 give address 0x0120.
     */
    public int getAddress() {
        byte[] p = payload;
        return ((p[2] & 0xFF) << 8) + (p[3] & 0xFF);
    }

    public int getNumber() {
        return payload[1] & 0x3F;
    }

    public static MemoryRead of(byte... payload) {
        if (payload.length != 4 || payload[0] != 0x02 || (payload[1] & 0xC0) != 0x00) {
            throw new KnxException("Invalid MemoryRead: " + HexFormatter.format(payload));
        }

        return new MemoryRead(payload);
    }

    @Override
    public String toString() {
        return "[MemoryRead number:" + getNumber() + ", address:0x" + Integer.toHexString(getAddress()) + "]";
    }
}
