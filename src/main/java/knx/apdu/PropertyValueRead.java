/*
 * Validates a six-byte property value read request and decodes the object index, property id,
 * element count and start index, where the last two share byte 4.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class PropertyValueRead extends Apdu {

    private PropertyValueRead(final byte... payload) {
        super(payload);
    }

    public static PropertyValueRead fromBytes(final byte... payload) {
        if (payload.length != 6
                || payload[0] != 3
                || payload[1] != (byte) 0xd5) {
            throw new KnxException(
                    "Invalid PropertyValueRead: " + HexFormatter.toHex(payload));
        }
        return new PropertyValueRead(payload);
    }

    public int getObjectIndex() {
        final int objectIndex = this.payload[2];
        return objectIndex & 0xff;
    }

    public int getPropertyId() {
        final int propertyId = this.payload[3];
        return propertyId & 0xff;
    }

    public int getNumberOfElements() {
        // The element count is the high nibble of byte 4, so it ranges from 0 to 15.
        return (this.payload[4] & 0xf0) >>> 4;
    }

    public int getStartIndex() {
        final int startIndexHi = this.payload[4] & 0x0f;
        final int startIndexLo = this.payload[5] & 0xff;
        // The start index joins the low nibble of byte 4 with byte 5 into twelve bits: bytes 0x12
        // and 0x34 give count 1 and start index 0x234, that is 564.
        return (startIndexHi << 8) + startIndexLo;
    }

    @Override
    public String toString() {
        return "[PropertyValueRead"
                + " objIdx:" + this.getObjectIndex()
                + ", propertyId:" + this.getPropertyId()
                + ", noElems:" + this.getNumberOfElements()
                + ", startIdx:" + this.getStartIndex()
                + "]";
    }
}
