/*
 * Wraps a three-byte authorize-response APDU. The factory checks it against a fixed two-byte
 * header, and toString shows the third byte as an unsigned level.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public class AuthorizeResponse extends Apdu {

    private AuthorizeResponse(byte... payload) {
        super(payload);
    }

    private int getLevel() {
        return payload[2] & 0xFF;
    }

    public static AuthorizeResponse of(byte... payload) {

        // Requiring exactly three bytes lets getLevel read index 2 without a bounds check.
        if (payload.length != 3 || payload[0] != 0x03 || payload[1] != (byte) 0xD2) {
            throw new KnxException("Invalid AuthorizeResponse: " + HexFormatter.format(payload));
        }

        return new AuthorizeResponse(payload);
    }

    @Override
    public String toString() {
        return "[AuthorizeResponse level:" + getLevel() + "]";
    }
}
