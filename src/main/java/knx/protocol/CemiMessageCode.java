/*
 * Maps each cEMI message code to a named constant and back: fromCode scans every constant for a
 * matching code, and getCode returns the number each one stores.
 */
package knx.protocol;

public enum CemiMessageCode {

    L_BUSMON_IND(0x2B),

    L_DATA_REQ(0x11), 
    L_DATA_CON(0x2E), 
    L_DATA_IND(0x29),

    L_RAW_REQ(0x10), 
    L_RAW_IND(0x2D), 
    L_RAW_CON(0x2F),

    L_PPOLL_DATA_REQ(0x13), 
    L_PPOLL_DATA_CON(0x25),

    M_PROP_READ_REQ(0xFC), 
    M_PROP_READ_CON(0xFB), 
    M_PROP_WRITE_REQ(0xF6), 
    M_PROP_WRITE_CON(0xF5), 
    M_PROP_INFO_IND(0xF7),

    M_FUNC_PROP_COMMAND_REQ(0xF8), 
    M_FUNC_PROP_STATE_READ_REQ(0xF9), 
    M_FUNC_PROP_COMMAND_STATE_READ_CON(0xFA),

    M_RESET_REQ(0xF1), 
    M_RESET_IND(0xF0);

    private final int code;

    private CemiMessageCode(int code) {
        this.code = code;
    }

    /**
     * Runs a linear scan over values(). An unknown code throws KnxException instead of returning
     * null, and the message shows the code in decimal, so 0x99 appears as 153.
     */
    public static CemiMessageCode fromCode(int code) {
        for (CemiMessageCode value : CemiMessageCode.values()) {
            if (value.code == code)
                return value;
        }
        throw new KnxException("Unknown cEMI message code: " + code);
    }

    public int getCode() {
        return this.code;
    }
}
