/*
 * Wraps a group value response APDU, accepted when byte 0 is zero and the top two bits of byte 1
 * are 01; value decoding and hex display come from DataValue.
 */
package knx.apdu;

import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class GroupValueResponse extends DataValue {

    static {
        new GroupValueResponse((byte) 0x00, (byte) 0x41);
        new GroupValueResponse((byte) 0x00, (byte) 0x40);
    }

    private GroupValueResponse(byte... payload) {
        super(payload);
    }

    /**
     * Only the header and a two-byte minimum are checked; whether the length suits a datapoint
     * type is left to hasValidLength.
     */
    public static GroupValueResponse of(byte... payload) {
        if (payload.length < 2 || payload[0] != 0x00 || (payload[1] & 0xC0) != 0x40) {
            throw new KnxException("Invalid GroupValueResponse: " + HexFormatter.format(payload));
        }

        return new GroupValueResponse(payload);
    }

    @Override
    public String toString() {
        return "[GroupValueResponse " + toHexString() + "]";
    }
}
