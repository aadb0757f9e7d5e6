/*
 * Validates a property value response of at least six bytes and renders its header fields plus
 * every byte after the sixth as hex data; all decoders are private, so toString is its only
 * readout.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class PropertyValueResponse extends Apdu {

    private PropertyValueResponse(final byte... payload) {
        super(payload);
    }

    private int getObjectIndex() {
        final int objectIndex = this.payload[2];
        return objectIndex & 0xff;
    }

    private int getPropertyId() {
        final int propertyId = this.payload[3];
        return propertyId & 0xff;
    }

    private int getNumberOfElements() {
        return (this.payload[4] & 0xf0) >>> 4;
    }

    private int getStartIndex() {
        final int startIndexHi = this.payload[4] & 0x0f;
        final int startIndexLo = this.payload[5] & 0xff;
        // Same twelve-bit layout as the read request: byte 4 as 0x12 and byte 5 as 0x34 give one
        // element starting at index 564.
        return (startIndexHi << 8) + startIndexLo;
    }

    public static PropertyValueResponse fromBytes(final byte... payload) {
        // Unlike the write request, exactly six bytes is accepted here, which yields an empty data
        // range in toString.
        if (payload.length < 6
                || payload[0] != 3
                || payload[1] != (byte) 0xd6) {
            throw new KnxException(
                    "Invalid PropertyValueResponse: " + HexFormatter.toHex(payload));
        }
        return new PropertyValueResponse(payload);
    }

    @Override
    public String toString() {
        return "[PropertyValueResponse"
                + " objIdx:" + this.getObjectIndex()
                + ", propertyId:" + this.getPropertyId()
                + ", numberOfElements:" + this.getNumberOfElements()
                + ", startIdx:" + this.getStartIndex()
                + ", data:" + HexFormatter.toHexRange(this.payload, 6, this.payload.length)
                + "]";
    }
}
