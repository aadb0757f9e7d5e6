/*
 * Wraps a memory response APDU of at least four bytes, recognised by a first byte of 0x02 and top
 * bits 01 in the second byte. The low six bits give a count, bytes 2 and 3 a big-endian address,
 * and any remaining bytes are the data shown in hex.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class MemoryResponse extends Apdu {

    private MemoryResponse(byte... payload) {
        super(payload);
    }

    private int getAddress() {
        byte[] p = payload;
        return ((p[2] & 0xFF) << 8) + (p[3] & 0xFF);
    }

    private int getNumber() {
        return payload[1] & 0x3F;
    }

    public static MemoryResponse of(byte... payload) {
        if (payload.length < 4 || payload[0] != 0x02 || (payload[1] & 0xC0) != 0x40) {
            throw new KnxException("Invalid MemoryResponse: " + HexFormatter.format(payload));
        }

        return new MemoryResponse(payload);
    }

    @Override
    public String toString() {
        return "[MemoryResponse number:" + getNumber() + ", address:0x" + Integer.toHexString(getAddress()) + ", data:"
                + HexFormatter.formatRange(payload, 4, payload.length) + "]";
    }
}
