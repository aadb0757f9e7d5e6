/*
 * Converts between Java values and the byte payloads of group value APDUs, according to a
 * DatapointType. Most static encode helpers return a zero first byte, the given TPCI/APCI byte,
 * then the value's bytes big-endian; encodeControlled instead adds the value's code into the
 * second byte. GroupValueWrite passes these arrays to its validating factory. In the other
 * direction, hasValidLength checks the payload size for a type, and getValue reads the value from
 * fixed offsets. toNumber, toBoolean and cast coerce loosely typed input and reject null or
 * unsuitable values with IllegalArgumentException.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.DatapointType;
import knx.types.datetime.DateTime;
import knx.types.datetime.DirectionLevel;
import knx.types.float16.Float16Codec;

import java.nio.charset.Charset;

/**
 * Data value that can be sent via KNX either a payload of GroupValueWrite or of GroupValueResponse APDU.
 * <p>
 * This class provides means to map between pojos like {@link Boolean}, {@link Integer}, {@link Float}, {@link String}
 * or {@link DateTime} according to specified {@link DatapointType} as well as to interpret such datapoint values in a
 * human readable way.
 *
 */
public abstract class DataValue extends Apdu {

    /**
     * ISO-8859-1 encodes each character as one byte, so 14 characters fill the 14 string bytes
     * exactly; String.getBytes replaces characters it cannot map.
     */
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");

    DataValue(byte... payload) {
        super(payload);
    }

    /**
     * Booleans become 1 or 0 so they can feed the numeric encoders. Any Number passes through
     * unchanged and out-of-range values are not rejected here; each encoder narrows them.
     */
    static Number toNumber(DatapointType type, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(type + " value cannot be null");
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            Boolean b = (Boolean) value;
            return b ? 1 : 0;
        }
        throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") is not adequate for " + type);
    }

    /**
     * Turns a ClassCastException into an IllegalArgumentException that names the datapoint type,
     * like the other coercion helpers.
     */
    static <C> C cast(Class<C> clazz, DatapointType type, Object value) {

        if (value == null) {
            throw new IllegalArgumentException(type + " value cannot be null");
        }

        try {
            return clazz.cast(value);
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") is not adequate for " + type);
        }
    }

    /**
     * Scans back from index 15 and shortens the length for each trailing zero byte, stopping at
     * index 2. For example, "Hi" followed by twelve zero bytes gives length 2, and an all-zero
     * body gives an empty string. Zeros before the last non-zero byte are kept. Needs a 16-byte
     * payload.
     */
    private String readString(byte[] p) {
        int stringLength = 14;
        for (int i = 15; i > 1 && p[i] == 0; i--) {
            stringLength--;
        }
        return new String(p, 2, stringLength, CHARSET);
    }

    /**
     * The direction/level code is added to the APCI byte rather than stored in its own byte, so
     * 0x80 with code 9 gives 0x89; getValue reads it back from the low four bits.
     */
    static byte[] encodeControlled(byte tpciApci, DirectionLevel value) {
        return new byte[] {
                0,
                (byte) ((tpciApci & 0xFF) + value.getCode())
        };
    }

    /**
     * Always returns 16 bytes: encodings longer than 14 bytes are cut off, and shorter ones leave
     * zero padding that readString strips again.
     */
    static byte[] encodeString(byte tpciApci, String value) {
        byte[] p = new byte[16];
        p[0] = 0x00;
        p[1] = tpciApci;
        byte[] bytes = value.getBytes(CHARSET);
        System.arraycopy(bytes, 0, p, 2, Math.min(bytes.length, 14));
        return p;
    }

    /**
     * Splits the 16-bit codec result high byte first; the byte casts drop any higher bits.
     */
    static byte[] encodeFloat16(byte tpciApci, Number value) {
        int encoded = Float16Codec.encode(value.doubleValue());
        return new byte[] {
                0,
                tpciApci,
                (byte) (encoded >> 8),
                (byte) encoded
        };
    }

    /**
     * Stores the IEEE 754 single-precision bits big-endian, so a double input is first rounded to
     * float; the FLOAT_32 case of getValue reverses this.
     */
    static byte[] encodeFloat32(byte tpciApci, Number value) {
        int intBits = Float.floatToIntBits(value.floatValue());
        return new byte[] {
                0,
                tpciApci,
                (byte) ((intBits >> 24) & 0xFF),
                (byte) ((intBits >> 16) & 0xFF),
                (byte) ((intBits >> 8) & 0xFF),
                (byte) (intBits & 0xFF)
        };
    }

    /**
     * byteValue keeps only the low 8 bits, so 200 is sent as 0xC8 and read back as -56.
     */
    static byte[] encodeSigned8(byte tpciApci, Number value) {
        return new byte[] {
                0,
                tpciApci,
                value.byteValue()
        };
    }

    /**
     * Produces the same bytes as encodeUnsigned32; only decoding tells the two types apart.
     */
    static byte[] encodeSigned32(byte tpciApci, Number value) {
        int intValue = value.intValue();
        return new byte[] {
                0,
                tpciApci,
                (byte) ((intValue >> 24) & 0xFF),
                (byte) ((intValue >> 16) & 0xFF),
                (byte) ((intValue >> 8) & 0xFF),
                (byte) (intValue & 0xFF)
        };
    }

    /**
     * shortValue truncates to 16 bits, so 40000 (0x9C40) is sent unchanged in bits but decodes as
     * SIGNED_16 to -25536.
     */
    static byte[] encodeSigned16(byte tpciApci, Number value) {
        short shortValue = value.shortValue();
        return new byte[] {
                0,
                tpciApci,
                (byte) (shortValue >> 8),
                (byte) shortValue
        };
    }

    /**
     * Keeps the low 8 bits: 256 becomes 0, and -1 becomes 0xFF, which decodes as 255.
     */
    static byte[] encodeUnsigned8(byte tpciApci, Number value) {
        return new byte[] {
                0,
                tpciApci,
                (byte) value.intValue()
        };
    }

    /**
     * intValue narrows a Long, so 4294967295L becomes -1 with bytes FF FF FF FF, which getValue
     * reads back as 4294967295.
     */
    static byte[] encodeUnsigned32(byte tpciApci, Number value) {
        int intValue = value.intValue();
        return new byte[] {
                0,
                tpciApci,
                (byte) ((intValue >> 24) & 0xFF),
                (byte) ((intValue >> 16) & 0xFF),
                (byte) ((intValue >> 8) & 0xFF),
                (byte) (intValue & 0xFF)
        };
    }

    /**
     * Writes all eight bytes of the long after the two header bytes, giving the ten-byte length
     * that hasValidLength expects for DATE_TIME.
     */
    static byte[] encodeDateTime(byte tpciApci, Number value) {
        long longValue = value.longValue();
        return new byte[] {
                0,
                tpciApci,
                (byte) ((longValue >> 56) & 0xFF),
                (byte) ((longValue >> 48) & 0xFF),
                (byte) ((longValue >> 40) & 0xFF),
                (byte) ((longValue >> 32) & 0xFF),
                (byte) ((longValue >> 24) & 0xFF),
                (byte) ((longValue >> 16) & 0xFF),
                (byte) ((longValue >> 8) & 0xFF),
                (byte) (longValue & 0xFF)
        };
    }

    /**
     * Bits above 16 are lost: 70000 (0x11170) is sent as 0x1170, which decodes as 4464.
     */
    static byte[] encodeUnsigned16(byte tpciApci, Number value) {
        int intValue = value.intValue();
        return new byte[] {
                0,
                tpciApci,
                (byte) (intValue >> 8),
                (byte) intValue
        };
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return true;
        }
        return false;
    }

    /**
     * Numeric types accept exactly what toNumber and toBoolean accept. null fails every case,
     * because instanceof is false for null. Types not listed throw IllegalStateException.
     */
    public static boolean isAdequate(DatapointType type, Object value) {
        switch (type) {
        case BOOLEAN:
        case UNSIGNED_8:
        case SIGNED_8:
        case UNSIGNED_16:
        case SIGNED_16:
        case UNSIGNED_32:
        case SIGNED_32:
        case FLOAT_16:
        case FLOAT_32:
            return isNumeric(value);

        case CONTROLLED_3:
            return value instanceof DirectionLevel;

        case FIXED_STRING_14:
            return value instanceof String;

        case DATE_TIME:
            return value instanceof DateTime;

        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Any non-zero number is true, so 0.5 and NaN give true, while 0 and -0.0 give false.
     */
    static Boolean toBoolean(DatapointType type, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(type + " value cannot be null");
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            return n.doubleValue() != 0;
        }
        throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") is not adequate for " + type);
    }

    /**
     * Lengths include the two header bytes. BOOLEAN and CONTROLLED_3 carry their value in the low
     * bits of byte 1, so they need no extra byte.
     */
    public boolean hasValidLength(DatapointType type) {
        switch (type) {
        case BOOLEAN:
        case CONTROLLED_3:
            return payload.length == 2;

        case UNSIGNED_8:
        case SIGNED_8:
            return payload.length == 3;

        case UNSIGNED_16:
        case SIGNED_16:
        case FLOAT_16:
            return payload.length == 4;

        case UNSIGNED_32:
        case SIGNED_32:
        case FLOAT_32:
            return payload.length == 6;

        case FIXED_STRING_14:
            return payload.length == 16;

        case DATE_TIME:
            return payload.length == 10;

        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Skips byte 0 and masks off the top two service bits of byte 1, so the payload 00 81 renders
     * as "01"; the remaining bytes follow, separated by spaces.
     */
    String toHexString() {
        StringBuilder sb = new StringBuilder();

        for (int j = 1; j < payload.length; j++) {
            if (j > 1) {
                sb.append(' ');
            }

            int v = payload[j] & 0xFF;
            if (j == 1) {
                v &= 0x3F;
            }
            sb.append(hexDigit(v >>> 4));
            sb.append(hexDigit(v & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Reads fixed offsets without bounds checks, so callers should confirm hasValidLength for the
     * same type first; a short payload throws ArrayIndexOutOfBoundsException. UNSIGNED_32 yields a
     * Long, and the other integer types yield an Integer.
     */
    public Object getValue(DatapointType type) {
        byte[] p = payload;

        switch (type) {
        case BOOLEAN:
            return (p[1] & 0x01) == 1;

        case UNSIGNED_8:
            return p[2] & 0xFF;

        case SIGNED_8:
            return (int) p[2];

        case UNSIGNED_16:
            return ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);

        case SIGNED_16:
            // The short cast sign-extends, so bytes FF FE give -2.
            return (int) (short) (((p[2] & 0xFF) << 8) | (p[3] & 0xFF));

        case UNSIGNED_32:
            // The leading long mask makes the whole expression a long, so bytes FF FF FF FF give
            // 4294967295 instead of -1.
            return (0xFFL & p[2]) << 24 | (p[3] & 0xFF) << 16 | (p[4] & 0x00FF) << 8 | p[5] & 0xFF;

        case SIGNED_32:
            return ((p[2] & 0xFF) << 24) | ((p[3] & 0xFF) << 16) | ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);

        case FLOAT_16:
            return Float16Codec.decode(p[2] & 0xFF, p[3] & 0xFF);

        case FLOAT_32:
            return Float.intBitsToFloat(((p[2] & 0xFF) << 24) | ((p[3] & 0xFF) << 16) | ((p[4] & 0xFF) << 8) | (p[5] & 0xFF));

        case CONTROLLED_3:
            return DirectionLevel.fromCode(payload[1] & 0xF);

        case FIXED_STRING_14:
            return readString(p);

        case DATE_TIME:
            return new DateTime((((p[2] & 0xFFL) << 56) | ((p[3] & 0xFFL) << 48) | ((p[4] & 0xFFL) << 40)
                    | ((p[5] & 0xFFL) << 32) | ((p[6] & 0xFFL) << 24) | ((p[7] & 0xFF) << 16) | ((p[8] & 0xFF) << 8)) | (p[9] & 0xFF));

        default:
            // this should never happen, unless coded around
            throw new IllegalStateException();
        }
    }

    /**
     * Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F' through the ASCII offsets 48 and 65.
     */
    private char hexDigit(int v) {
        return (char) (v > 9 ? v - 10 + 65 : v + 48);
    }
}
