/*
 * Holds an individual address as two bytes: the area in the upper nibble of high, the line in its
 * lower nibble, and the device as low. Instances come only from read or from ZERO.
 */
package knx.protocol;

public final class IndividualAddress extends KnxAddress {

    private IndividualAddress(short high, short low) {
        super(high, low);
    }

    public static final IndividualAddress ZERO = new IndividualAddress((short) 0, (short) 0);

    public static IndividualAddress read(PacketReader reader) {
        short high = (short) reader.readByte();
        short low = (short) reader.readByte();
        return new IndividualAddress(high, low);
    }

    public short getDevice() {
        return low;
    }

    public short getLine() {
        return (short) (high & 0x0F);
    }

    public short getArea() {
        return (short) ((high & 0xF0) >>> 4);
    }

    /**
     * For example, high 0x11 and low 5 print as 1.1.5, and ZERO prints as 0.0.0.
     */
    @Override
    public String toString() {
        return getArea() + "." + getLine() + "." + getDevice();
    }
}
