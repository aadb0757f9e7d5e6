/*
 * Names the 16-bit service type codes and maps a code back to its constant through fromCode.
 * Related services share a high byte; for example, 0x02 covers the core search, description,
 * connect, connection-state and disconnect codes.
 */
package knx.protocol;

public enum ServiceType {

    CORE_SEARCH_REQUEST(0x0201),
    CORE_SEARCH_RESPONSE(0x0202),
    CORE_DESCRIPTION_REQUEST(0x0203),
    CORE_DESCRIPTION_RESPONSE(0x0204),
    CORE_CONNECT_REQUEST(0x0205),
    CORE_CONNECT_RESPONSE(0x0206),
    CORE_CONNECTIONSTATE_REQUEST(0x0207),
    CORE_CONNECTIONSTATE_RESPONSE(0x0208),
    CORE_DISCONNECT_REQUEST(0x0209),
    CORE_DISCONNECT_RESPONSE(0x020A),
    DEVICE_CONFIGURATION_REQUEST(0x0310),
    DEVICE_CONFIGURATION_ACK(0x0311),
    TUNNELING_REQUEST(0x0420),
    TUNNELING_ACK(0x0421),
    ROUTING_INDICATION(0x0530),
    ROUTING_LOST_MESSAGE(0x0531);

    private final int code;

    private ServiceType(int code) {
        this.code = code;
    }

    public static ServiceType fromCode(int code) {
        for (ServiceType value : ServiceType.values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Unknown codes are reported in decimal, so 0x0999 appears as 2457.
        throw new KnxException("Unknown service type: " + code);
    }

    public int getCode() {
        return this.code;
    }
}
