/*
 * Validates a property value write request and exposes its object index, property id, element
 * count and start index, with the value bytes following the six-byte header.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class PropertyValueWrite extends Apdu {

    private PropertyValueWrite(final byte... payload) {
        super(payload);
    }

    public static PropertyValueWrite fromBytes(final byte... payload) {
        // The check uses <= 6, so a write must carry at least one data byte after the header.
        if (payload.length <= 6
                || payload[0] != 3
                || payload[1] != (byte) 0xd7) {
            throw new KnxException(
                    "Invalid PropertyValueWrite: " + HexFormatter.toHex(payload));
        }
        return new PropertyValueWrite(payload);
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
        return (this.payload[4] & 0xf0) >>> 4;
    }

    public int getStartIndex() {
        final int startIndexHi = this.payload[4] & 0x0f;
        final int startIndexLo = this.payload[5] & 0xff;
        // Byte 4 holds the element count in its high nibble and the top four bits of the start
        // index in its low nibble: 0x12 then 0x34 means 1 element from index 564.
        return (startIndexHi << 8) + startIndexLo;
    }

    @Override
    public String toString() {
        return "[PropertyValueWrite"
                + " objIdx:" + this.getObjectIndex()
                + ", propertyId:" + this.getPropertyId()
                + ", numberOfElements:" + this.getNumberOfElements()
                + ", startIdx:" + this.getStartIndex()
                + ", data:"
                + HexFormatter.toHexRange(this.payload, 6, this.payload.length)
                + "]";
    }
}
