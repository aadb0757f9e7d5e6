/*
 * Wraps a seven-byte authorize-request APDU. The factory checks the exact length and a fixed
 * two-byte header before construction, and the key is read back from the last four bytes.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class AuthorizeRequest extends Apdu {

    private AuthorizeRequest(byte... payload) {
        super(payload);
    }

    public static AuthorizeRequest of(byte... payload) {
        if (payload.length != 7 || payload[0] != 0x03 || payload[1] != (byte) 0xD1) {
            throw new KnxException("Invalid AuthorizeRequest: " + HexFormatter.format(payload));
        }
        return new AuthorizeRequest(payload);
    }

    /**
     * Joins bytes 3 to 6 big-endian into an int, so keys at or above 0x80000000 come out negative.
     */
    public int getKey() {
        byte[] p = payload;
        return ((p[3] & 0xFF) << 24) | ((p[4] & 0xFF) << 16) | ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
    }

    @Override
    public String toString() {
        return "[AuthorizeRequest key:" + getKey() + "]";
    }
}
