/*
 * Wraps and validates a five-byte property description read request, exposing its object index,
 * property id and property index as unsigned values.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class PropertyDescriptionRead extends Apdu {

    private PropertyDescriptionRead(final byte... payload) {
        super(payload);
    }

    /**
     * Rejects anything but exactly five bytes starting with 3 and 0xd8; the cast is needed because
     * the byte 0xd8 is negative in Java and would never equal the int 0xd8.
     */
    public static PropertyDescriptionRead fromBytes(final byte... payload) {
        if (payload.length != 5
                || payload[0] != 3
                || payload[1] != (byte) 0xd8) {
            throw new KnxException(
                    "Invalid PropertyDescriptionRead: "
                            + HexFormatter.toHex(payload));
        }
        return new PropertyDescriptionRead(payload);
    }

    public int getObjectIndex() {
        // Masking with 0xff turns the signed byte into 0 to 255, so 0xfe reads as 254 rather than
        // -2.
        final int objectIndex = this.payload[2];
        return objectIndex & 0xff;
    }

    public int getPropertyId() {
        final int propertyId = this.payload[3];
        return propertyId & 0xff;
    }

    public int getPropertyIndex() {
        final int propertyIndex = this.payload[4];
        return propertyIndex & 0xff;
    }

    @Override
    public String toString() {
        return "[PropertyDescriptionRead"
                + " objIdx:" + this.getObjectIndex()
                + ", propertyId:" + this.getPropertyId()
                + ", propertyIdx:" + this.getPropertyIndex()
                + "]";
    }
}
