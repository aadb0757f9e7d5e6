/*
 * Wraps a device-descriptor response APDU of at least two bytes, recognised by a first byte of
 * 0x03 and top bits 01 in the second byte. toString shows the low six bits as the type and any
 * later bytes in hex.
 */
package knx.apdu;

import knx.frame.Apdu;
import knx.protocol.KnxException;
import knx.types.float16.HexFormatter;

public class DeviceDescriptorResponse extends Apdu {

    private DeviceDescriptorResponse(byte... payload) {
        super(payload);
    }

    private int getType() {
        return payload[1] & 0x3F;
    }

    public static DeviceDescriptorResponse of(byte... payload) {

        if (payload.length < 2 || payload[0] != 0x03 || (payload[1] & 0xC0) != 0x40) {
            throw new KnxException("Invalid DeviceDescriptorResponse: " + HexFormatter.format(payload));
        }

        return new DeviceDescriptorResponse(payload);
    }

    @Override
    public String toString() {
        return "[DeviceDescriptorResponse type:" + getType() + ", desc:" + HexFormatter.formatRange(payload, 2, payload.length) + "]";
    }
}
