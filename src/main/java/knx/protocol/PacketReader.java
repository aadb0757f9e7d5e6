/*
 * Reads unsigned bytes and big-endian shorts in sequence from a received datagram. Each read
 * advances the position and throws KnxException rather than read past the packet's length.
 */
package knx.protocol;

import java.net.DatagramPacket;

public class PacketReader {
    private final byte[] data;
    private final int length;
    private int position;

    /**
     * Reads the packet's own data array, bounded by its reported length, starting at index 0.
     */
    public PacketReader(DatagramPacket packet) {
        this.data = packet.getData();
        this.length = packet.getLength();
        this.position = 0;
    }

    public int remaining() {
        return length - position;
    }

    public int readByte() {
        if (position >= length) {
            throw new KnxException("Unexpected EOF reading byte");
        }
        // Masking with 0xFF yields 0 to 255 instead of a negative byte.
        return data[position++] & 0xFF;
    }

    public byte[] readBytes(byte[] dst) {
        if (position >= length - (dst.length - 1)) {
            throw new KnxException("Unexpected EOF reading byte array");
        }
        int readableLength = Math.min(length - position, dst.length);
        System.arraycopy(data, position, dst, 0, readableLength);
        position += readableLength;
        return dst;
    }

    /**
     * Needs two bytes left; bytes 0x04 then 0x20 give 0x0420, which is 1056.
     */
    public int readShort() {
        if (position >= length - 1) {
            throw new KnxException("Unexpected EOF reading short");
        }
        int high = (data[position] & 0xFF) << 8;
        int low = (data[position + 1] & 0xFF);
        position += 2;
        return high | low;
    }


}
