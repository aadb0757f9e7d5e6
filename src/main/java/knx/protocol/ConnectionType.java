/*
 * Names the connection-type codes and turns a numeric code back into its constant through
 * fromCode.
 */
package knx.protocol;

public enum ConnectionType {

    DEVICE_MGMT_CONNECTION(0x03),
    TUNNEL_CONNECTION(0x04),
    REMLOG_CONNECTION(0x06),
    REMCONF_CONNECTION(0x07),
    OBJSVR_CONNECTION(0x08);

    private final int code;

    private ConnectionType(int code) {
        this.code = code;
    }

    /**
     * The codes are not contiguous: no constant has code 5, so fromCode(5) throws KnxException.
     */
    public static ConnectionType fromCode(int code) {
        for (ConnectionType value : ConnectionType.values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new KnxException("Unknown connection type: " + code);
    }

    public int getCode() {
        return code;
    }
}
