/*
 * Enumerates property data types, each tied to a numeric code, and resolves a code back to its
 * constant; PropertyDescriptionResponse uses this to decode the type field of a received
 * description.
 */
package knx.apdu;

import knx.protocol.KnxException;

public enum DataType {
    CONTROL(0x00),
    CHAR(0x01),
    UNSIGNED_CHAR(0x02),
    INT(0x03),
    UNSIGNED_INT(0x04),
    KNX_FLOAT(0x05),
    DATE(0x06),
    TIME(0x07),
    LONG(0x08),
    UNSIGNED_LONG(0x09),
    FLOAT(0x0a),
    DOUBLE(0x0b),
    CHAR_BLOCK(0x0c),
    POLL_GROUP_SETTINGS(0x0d),
    SHORT_CHAR_BLOCK(0x0e),
    DATE_TIME(0x0f),
    VARIABLE_LENGTH(0x10),
    GENERIC_01(0x11),
    GENERIC_02(0x12),
    GENERIC_03(0x13),
    GENERIC_04(0x14),
    GENERIC_05(0x15),
    GENERIC_06(0x16),
    GENERIC_07(0x17),
    GENERIC_08(0x18),
    GENERIC_09(0x19),
    GENERIC_10(0x1a),
    GENERIC_11(0x1b),
    GENERIC_12(0x1c),
    GENERIC_13(0x1d),
    GENERIC_14(0x1e),
    GENERIC_15(0x1f),
    GENERIC_16(0x20),
    GENERIC_17(0x21),
    GENERIC_18(0x22),
    GENERIC_19(0x23),
    GENERIC_20(0x24),
    UTF_8(0x2f),
    VERSION(0x30),
    ALARM_INFO(0x31),
    BINARY_INFORMATION(0x32),
    BITSET8(0x33),
    BITSET16(0x34),
    ENUM8(0x35),
    SCALING(0x36),
    NE_VL(0x3c),
    NE_FL(0x3d),
    FUNCTION(0x3e),
    ESCAPE(0x3f),
    ;

    /**
     * Every code is at most 0x3f, so each one fits the six-bit field that a description response
     * masks out.
     */
    private final int code;

    DataType(int code) {
        this.code = code;
    }

    /**
     * Scans all constants in declaration order and returns the first whose code matches; codes
     * with no constant, such as 0x25 through 0x2e or 0x37 through 0x3b, throw KnxException.
     */
    public static DataType fromCode(int code) {
        for (final DataType destination : DataType.values()) {
            if (destination.code == code) {
                return destination;
            }
        }
        throw new KnxException("Unknown property data type: " + code);
    }
}
