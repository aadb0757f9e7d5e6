/*
 * Names numeric error codes and turns a code back into its constant through fromCode.
 */
package knx.protocol;

public enum ErrorCode {

    E_NO_ERROR(0x00),
    E_HOST_PROTOCOL_TYPE(0x01),
    E_VERSION_NOT_SUPPORTED(0x02),
    E_SEQUENCE_NUMBER(0x04),
    E_CONNECTION_TYPE(0x22),
    E_CONNECTION_OPTION(0x23),
    E_NO_MORE_CONNECTIONS(0x24),
    E_CONNECTION_ID(0x21),
    E_DATA_CONNECTION(0x26),
    E_KNX_CONNECTION(0x27),
    E_TUNNELING_LAYER(0x29),
    ;

    private final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /**
     * The match goes by the stored code, not by declaration order, so E_CONNECTION_ID (0x21) is
     * still found although it is listed after 0x24. Any code without a constant throws
     * KnxException.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode value : ErrorCode.values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new KnxException("Unknown error code: " + code);
    }

    public int getCode() {
        return this.code;
    }
}
