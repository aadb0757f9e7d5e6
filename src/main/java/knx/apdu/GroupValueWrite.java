/*
 * Builds group value write APDUs from Java values or raw bytes. of dispatches on the
 * DatapointType: it coerces the value with DataValue's helpers, encodes it with 0x80 as the
 * service byte, and passes the bytes to fromBytes, which checks the header and wraps them. BOOLEAN
 * values skip encoding and reuse one of two shared instances.
 */
package knx.apdu;

import knx.protocol.DatapointType;
import knx.protocol.KnxException;
import knx.types.datetime.DateTime;
import knx.types.datetime.DirectionLevel;
import knx.types.float16.HexFormatter;

public final class GroupValueWrite extends DataValue {

    /**
     * The boolean sits in the low bit of the service byte, so true is 0x80 | 1.
     */
    private static final GroupValueWrite TRUE_VALUE = new GroupValueWrite((byte) 0x00, (byte) 0x81);

    private static final GroupValueWrite FALSE_VALUE = new GroupValueWrite((byte) 0x00, (byte) 0x80);

    private GroupValueWrite(byte... payload) {
        super(payload);
    }

    public static GroupValueWrite of(DatapointType type, Object value) {

        switch (type) {
        case BOOLEAN:
            // toBoolean also accepts numbers, so 0 maps to FALSE_VALUE and 2.5 to TRUE_VALUE.
            return ofBoolean(toBoolean(type, value));

        case CONTROLLED_3:
            return fromBytes(encodeControlled((byte) 0x80, cast(DirectionLevel.class, type, value)));

        case UNSIGNED_8:
            return fromBytes(encodeUnsigned8((byte) 0x80, toNumber(type, value)));

        case SIGNED_8:
            return fromBytes(encodeSigned8((byte) 0x80, toNumber(type, value)));

        case UNSIGNED_16:
            return fromBytes(encodeUnsigned16((byte) 0x80, toNumber(type, value)));

        case SIGNED_16:
            return fromBytes(encodeSigned16((byte) 0x80, toNumber(type, value)));

        case UNSIGNED_32:
            return fromBytes(encodeUnsigned32((byte) 0x80, toNumber(type, value)));

        case SIGNED_32:
            return fromBytes(encodeSigned32((byte) 0x80, toNumber(type, value)));

        case FLOAT_16:
            return fromBytes(encodeFloat16((byte) 0x80, toNumber(type, value)));

        case FLOAT_32:
            return fromBytes(encodeFloat32((byte) 0x80, toNumber(type, value)));

        case DATE_TIME:
            // A direct cast, so a value that is not a DateTime raises ClassCastException, and null
            // raises NullPointerException at toLong, rather than the IllegalArgumentException of
            // the other cases.
            DateTime dateTime = (DateTime) value;
            return fromBytes(encodeDateTime((byte) 0x80, toNumber(type, dateTime.toLong())));

        case FIXED_STRING_14:
            return fromBytes(encodeString((byte) 0x80, cast(String.class, type, value)));

        default:
            throw new IllegalStateException();
        }
    }

    private static GroupValueWrite ofBoolean(boolean value) {
        return value ? TRUE_VALUE : FALSE_VALUE;
    }

    /**
     * Checks only the two-byte minimum and the header; the length is not compared with any
     * datapoint type.
     */
    public static GroupValueWrite fromBytes(byte... payload) {
        if (payload.length < 2 || payload[0] != 0x00 || (payload[1] & 0xC0) != 0x80) {
            throw new KnxException("Invalid GroupValueWrite: " + HexFormatter.format(payload));
        }

        return new GroupValueWrite(payload);
    }

    @Override
    public String toString() {
        return "[GroupValueWrite " + this.toHexString() + "]";
    }
}
