/*
 * Lists datapoint value types, each carrying a numeric code that it exposes through CodedValue's
 * getCode.
 */
package knx.protocol;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DatapointType implements CodedValue {

    BOOLEAN(0x1),
    CONTROLLED_3(0x3),
    UNSIGNED_8(0x5),
    SIGNED_8(0x6),
    UNSIGNED_16(0x7),
    SIGNED_16(0x8),
    FLOAT_16(0x9),
    UNSIGNED_32(0xC),
    SIGNED_32(0xD),
    FLOAT_32(0xE),
    FIXED_STRING_14(0x10),
    DATE_TIME(0x1D);
    
    private static final Map<Integer, DatapointType> codeMap = new HashMap<>();
    
    static {
        for (DatapointType value : EnumSet.allOf(DatapointType.class)) {
            codeMap.put(value.getCode(), value);
        }
    }
    
    private final int code;

    DatapointType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
