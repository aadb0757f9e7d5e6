/*
 * Validates a nine-byte property description response and decodes its packed fields: object index,
 * property id and index, a write flag, a data type, a twelve-bit element maximum and two four-bit
 * access levels. Only the property id and toString are public; the other decoders feed the text
 * form.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class PropertyDescriptionResponse extends Apdu {

    private final DataType dataType;

    private PropertyDescriptionResponse(final byte... payload) {
        super(payload);
        // Decoding the type here makes a response with an unknown type code fail during
        // construction, so fromBytes throws KnxException even after its own checks pass; the mask
        // drops the top two bits, including the write flag.
        this.dataType = DataType.fromCode(payload[5] & 0x3f);
    }

    private boolean isWritable() {
        return (this.payload[5] & 0x80) != 0;
    }

    private DataType getDataType() {
        return this.dataType;
    }

    private int getObjectIndex() {
        final int objectIndex = this.payload[2];
        return objectIndex & 0xff;
    }

    private int getPropertyIndex() {
        final int propertyIndex = this.payload[4];
        return propertyIndex & 0xff;
    }

    private int getMaxElements() {
        // Only the low nibble of byte 6 counts: bytes 0x01 and 0x02 give 0x102, that is 258, and a
        // high nibble in byte 6 is ignored.
        final int maxP1 = (this.payload[6] & 0x0f) << 8;
        final int maxP2 = this.payload[7] & 0xff;
        return maxP1 | maxP2;
    }

    private int getReadLevel() {
        // Byte 8 packs both levels: 0x3b gives read level 3 and write level 11.
        return (this.payload[8] & 0xf0) >>> 4;
    }

    private int getWriteLevel() {
        return this.payload[8] & 0x0f;
    }

    public static PropertyDescriptionResponse fromBytes(final byte... payload) {
        if (payload.length != 9
                || payload[0] != 3
                || payload[1] != (byte) 0xd9) {
            throw new KnxException(
                    "Invalid PropertyDescriptionResponse: "
                            + HexFormatter.toHex(payload));
        }
        return new PropertyDescriptionResponse(payload);
    }

    public int getPropertyId() {
        final int propertyId = this.payload[3];
        return propertyId & 0xff;
    }

    @Override
    public String toString() {
        return "[PropertyDescriptionResponse"
                + " objIdx:" + this.getObjectIndex()
                + ", propertyId:" + this.getPropertyId()
                + ", propertyIdx:" + this.getPropertyIndex()
                + ", w:" + this.isWritable()
                + ", type:" + this.getDataType()
                + ", maxNoElems:" + this.getMaxElements()
                + ", readLevel:" + this.getReadLevel()
                + ", writeLevel:" + this.getWriteLevel()
                + "]";
    }
}
