/*
 * Names the host protocol codes, UDP as 1 and TCP as 2; fromCode throws KnxException for any other
 * value.
 */
package knx.protocol;

public enum HostProtocol {

    UDP(0x01),
    TCP(0x02);

    private final int code;

    private HostProtocol(int code) {
        this.code = code;
    }

    public static HostProtocol fromCode(int code) {
        for (HostProtocol protocol : HostProtocol.values()) {
            if (protocol.code == code) {
                return protocol;
            }
        }
        throw new KnxException("Unknown host protocol code: " + code);
    }

    public int getCode() {
        return this.code;
    }
}
