/*
 * Decodes serialized APDU bytes into typed APDU objects. parse builds a 10-bit code from the low
 * two bits of the first byte and all of the second, and its top four bits index ApduType by
 * ordinal; the constructor computes the same index to keep the type for toString. EXT2 codes are
 * split further on the full code, and types without a dedicated class become a plain Apdu over the
 * raw bytes.
 */
package knx.frame;

import knx.apdu.AuthorizeRequest;
import knx.apdu.AuthorizeResponse;
import knx.apdu.DeviceDescriptorRead;
import knx.apdu.DeviceDescriptorResponse;
import knx.apdu.GroupValueRead;
import knx.apdu.GroupValueResponse;
import knx.apdu.GroupValueWrite;
import knx.apdu.MemoryRead;
import knx.apdu.MemoryResponse;
import knx.apdu.MemoryWrite;
import knx.apdu.PropertyDescriptionRead;
import knx.apdu.PropertyDescriptionResponse;
import knx.apdu.PropertyValueRead;
import knx.apdu.PropertyValueResponse;
import knx.apdu.PropertyValueWrite;
import knx.protocol.DatapointType;
import knx.protocol.KnxException;

/**
 * <p>{@link GroupValueRead}: requests the value of a group object (another device)</p>
 * <p>{@link GroupValueResponse}: transports the value of a group object (towards another device)</p>
 * <p>{@link GroupValueWrite}: changes the value of a group object (another device)</p>
 */
public class Apdu extends RawFrame {

    /**
     * @param data APDU without length byte
     */
    protected Apdu(final byte... data) {
        super(data);
        // Example: bytes 0x00 0x40 give (0 << 2) | 1 = 1, GROUP_VALUE_RESPONSE; an array shorter
        // than two bytes fails here with an index error.
        this.type = ApduType.values()[((data[0] & 0x03) << 2) | ((data[1] & 0xC0) >>> 6)];
    }

    public static GroupValueRead createGroupValueRead() {
        // Returns the shared instance, the same one parse returns for every group value read.
        return GroupValueRead.INSTANCE;
    }

    public static GroupValueWrite createFrame(DatapointType type, Object value) {
        return GroupValueWrite.of(type, value);
    }

    /**
     * Parses a serialized APDU without length byte
     *
     * @param data to parse
     * @return an {@link Apdu} object
     * @throws KnxException when an error occurs
     */
    public static Apdu parse(byte[] data) {
        // Two bytes are the least that hold the full code.
        if (data.length < 2) {
            throw new KnxException("Invalid APDU length: " + data.length);
        }

        // Example: 0x00 0x80 gives code 128, and 128 >>> 6 = 2 selects GROUP_VALUE_WRITE.
        final int apciCode = ((data[0] & 0x03) << 8) | (data[1] & 0xFF);
        final ApduType apduType = ApduType.values()[apciCode >>> 6];
        switch (apduType) {
            case INDIVIDUAL_ADDRESS_READ:
                break;

            case INDIVIDUAL_ADDRESS_RESPONSE:
                break;

            case INDIVIDUAL_ADDRESS_WRITE:
                break;

            case GROUP_VALUE_READ:
                // Bytes after the code are ignored; every read yields the shared instance.
                return GroupValueRead.INSTANCE;

            case GROUP_VALUE_RESPONSE:
                return GroupValueResponse.of(data);

            case GROUP_VALUE_WRITE:
                return GroupValueWrite.fromBytes(data);

            case EXT1:
                break;

            case EXT2:
                // All codes from 960 to 1023 land here, e.g. 982 >>> 6 = 15; the listed ones get
                // their own class, and every branch returns, so nothing falls into the next case.
                switch (apciCode) {
                    case 982:
                        return PropertyValueResponse.fromBytes(data);

                    case 981:
                        return PropertyValueRead.fromBytes(data);

                    case 983:
                        return PropertyValueWrite.fromBytes(data);

                    case 984:
                        return PropertyDescriptionRead.fromBytes(data);

                    case 985:
                        return PropertyDescriptionResponse.fromBytes(data);

                    case 977:
                        return AuthorizeRequest.of(data);

                    case 978:
                        return AuthorizeResponse.of(data);

                    default:
                        return new Apdu(data);
                }


            case DEVICE_DESCRIPTOR_READ:
                return DeviceDescriptorRead.of(data);

            case DEVICE_DESCRIPTOR_RESPONSE:
                return DeviceDescriptorResponse.of(data);

            case MEMORY_READ:
                return MemoryRead.of(data);

            case MEMORY_RESPONSE:
                return MemoryResponse.of(data);

            case MEMORY_WRITE:
                return MemoryWrite.of(data);

            case ADC_READ:

                break;

            case ADC_RESPONSE:

                break;

            case RESTART:

                return new Apdu(data);

            default:
                // Every constant has a case above, so this is reached only if ApduType gains a
                // constant.
                throw new IllegalStateException();
        }


        return new Apdu(data);
    }



    private final ApduType type;

    /**
     * Constant order is the decoding table: parse and the constructor look types up by ordinal, so
     * reordering or inserting constants changes how every APDU is read.
     */
    public enum ApduType {
        GROUP_VALUE_READ,
        GROUP_VALUE_RESPONSE,
        GROUP_VALUE_WRITE,
        INDIVIDUAL_ADDRESS_WRITE,
        INDIVIDUAL_ADDRESS_READ,
        INDIVIDUAL_ADDRESS_RESPONSE,
        ADC_READ,
        ADC_RESPONSE,
        MEMORY_READ,
        MEMORY_RESPONSE,
        MEMORY_WRITE,
        EXT1,
        DEVICE_DESCRIPTOR_READ,
        DEVICE_DESCRIPTOR_RESPONSE,
        RESTART,
        EXT2
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(type).append(" ");

        sb.append(serialize().toString());
        return sb.toString();
    }
}
