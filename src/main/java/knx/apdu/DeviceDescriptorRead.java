/*
 * Wraps a two-byte device-descriptor read APDU. The factory requires a first byte of 0x03 and the
 * top two bits of the second byte clear, and the low six bits are shown as the descriptor type.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public final class DeviceDescriptorRead extends Apdu {

    private DeviceDescriptorRead(byte... payload) {
        super(payload);
    }

    private int getType() {
        return payload[1] & 0x3F;
    }

    public static DeviceDescriptorRead of(byte... payload) {

        if (payload.length != 2 || payload[0] != 0x03 || (payload[1] & 0xC0) != 0x00) {
            throw new KnxException("Invalid DeviceDescriptorRead: " + HexFormatter.format(payload));
        }

        return new DeviceDescriptorRead(payload);
    }

    @Override
    public String toString() {
        return "[DeviceDescriptorRead type:" + getType() + "]";
    }
}
