/*
 * Builds an outgoing packet in a growable byte array. The write methods append bytes or big-endian
 * shorts, getBuffer and getLength hand out the array and its used length, and toString gives a hex
 * dump of the used part.
 */
package knx.protocol;

import knx.types.float16.HexFormatter;

public class PacketWriter {

    private byte[] buffer;
    private int length;

    public PacketWriter() {
        this.buffer = new byte[32];
        this.length = 0;
    }

    private void ensureCapacity(int additional) {
        int required = length + additional;
        if (required > buffer.length) {
            // Grows to double the current size or to exactly what is needed, whichever is larger.
            // Writing 100 bytes into an empty 32-byte buffer allocates max(64, 132) = 132.
            byte[] newBuffer = new byte[Math.max(buffer.length * 2, buffer.length + additional)];
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
        }
    }

    public void writeByte(int b) {
        ensureCapacity(1);
        buffer[length++] = (byte) b;
    }

    public void writeBytes(byte[] b) {
        ensureCapacity(b.length);
        System.arraycopy(b, 0, buffer, length, b.length);
        length += b.length;
    }

    public void writeShort(int s) {
        ensureCapacity(2);
        buffer[length++] = (byte) (s >>> 8);
        buffer[length++] = (byte) (s);
    }

    /**
     * The array can be longer than the written data, so only its first getLength bytes are valid.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return HexFormatter.toHex(buffer, 0, length);
    }

    /**
     * Takes the given array as is, with its first length bytes as content, so later writes append
     * after them.
     */
    public PacketWriter(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }
}
