/*
 * Holds cEMI additional-info bytes; read takes a length byte followed by that many bytes, and
 * writeTo emits the same layout.
 */
package knx.frame;

import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;

public class AdditionalInfo extends KnxPayload {
    public static final AdditionalInfo EMPTY = new AdditionalInfo(new byte[0]);

    private final byte[] data;

    private AdditionalInfo(final byte[] data) {
        this.data = data;
    }

    public static AdditionalInfo read(final PacketReader reader) {
        final int length = reader.readByte();
        final byte[] data = new byte[length];
        reader.readBytes(data);
        return new AdditionalInfo(data);
    }

    @Override
    public int length() {
        if (data == null) {
            return 0;
        }
        // Counts the length byte, so EMPTY reports 1 and writes a single zero byte.
        return data.length + 1;
    }

    @Override
    public void writeTo(final PacketWriter target) {
        if (data == null) {
            return;
        }
        target.writeByte(data.length);
        target.writeBytes(data);
    }
}
