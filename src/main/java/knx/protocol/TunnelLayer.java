/*
 * Names tunnel layer values stored as bytes; 0x80 becomes -128, so callers need & 0xFF to get 128.
 */
package knx.protocol;

public enum TunnelLayer {

    TUNNEL_LINKLAYER((byte) 0x02),
    TUNNEL_RAW((byte) 0x04),
    TUNNEL_BUSMONITOR((byte) 0x80);

    private final byte value;

    private TunnelLayer(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }
}
