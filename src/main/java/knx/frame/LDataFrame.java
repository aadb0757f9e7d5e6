/*
 * Models a cEMI L_Data frame: control fields, source and destination addresses and a TPDU.
 * readLData decodes the two control bytes, the addresses and the length-prefixed TPDU into an
 * LDataInfo; LDataBuilder creates outgoing frames with fixed flags plus a chosen priority, hop
 * count, source and message code. writeTo reproduces the read layout, so each bit position in
 * controlByte1 and controlByte2 must match the masks in the parsing constructor.
 */
package knx.frame;

import knx.protocol.CemiMessageCode;
import knx.protocol.GroupAddress;
import knx.protocol.IndividualAddress;
import knx.protocol.KnxAddress;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;

public class LDataFrame extends CemiFrame<LDataFrame.LDataInfo> {

    LDataFrame(final CemiMessageCode messageCode, final AdditionalInfo additionalInfo, final LDataInfo info) {
        super(messageCode, additionalInfo, info);
    }

    static LDataInfo readLData(final PacketReader reader) {
        final int controlField1 = reader.readByte();
        final int controlField2 = reader.readByte();
        // Bit 0x80 of the second control byte picks the destination type: set for a group address,
        // clear for an individual one.
        final boolean groupAddressFlag = (controlField2 & 0x80) != 0;

        final IndividualAddress source = IndividualAddress.read(reader);
        final KnxAddress destination = groupAddressFlag ? GroupAddress.read(reader, true) : IndividualAddress
                        .read(reader);

        // The length byte holds the TPDU size minus one, so a byte of 0 still reads one TPDU byte.
        final byte[] payload = new byte[reader.readByte() + 1];
        reader.readBytes(payload);
        final Tpdu npdu = Tpdu.fromBytes(payload);
        return new LDataFrame.LDataInfo(controlField1, controlField2, source, destination, npdu);
    }

    public Apdu getApdu() {
        return info.tpdu.getApdu();
    }

    public KnxAddress getDestination() {
        return info.destination;
    }

    /**
     * Marks the frame as repeated (true) or not repeated (false).
     */
    public void setRepeated(final boolean repeated) {
        // Stored inverted: the 0x20 control bit is set when the frame is not repeated.
        info.notRepeated = !repeated;
    }


    public enum Priority {
        /**
         * Each constant carries its two-bit wire value, which differs from its ordinal; fromValue
         * maps back, and values outside 0..3 raise IllegalArgumentException.
         */
        LOW(3), NORMAL(1), URGENT(2), SYSTEM(0),;

        private final int value;

        Priority(final int value) {
            this.value = value;
        }

        public static Priority fromValue(final int value) {
            switch (value) {
            case 0:
                return SYSTEM;
            case 1:
                return NORMAL;
            case 2:
                return URGENT;
            case 3:
                return LOW;
            default:
                throw new IllegalArgumentException();
            }
        }

        public int getValue() {
            return value;
        }
    }

    public static final class LDataInfo extends FrameBody {
        private final boolean standardFrame;
        /**
         * Not final because setRepeated changes it after construction.
         */
        private boolean notRepeated;
        private final boolean broadcast;
        private final Priority priority;
        private final boolean ackRequested;
        private final boolean confirmRequested;
        private final int hopCount;
        private final int extendedFrameFormat;
        private final IndividualAddress source;
        private final KnxAddress destination;
        private final Tpdu tpdu;

        /**
         * Letters appear for set flags, R when the frame is repeated, then the priority, e.g.
         * SB|LOW for a builder-made frame.
         */
        private String describeFlags() {
            final StringBuilder sb = new StringBuilder();
            if (standardFrame) {
                sb.append('S');
            }
            if (!notRepeated) {
                sb.append('R');
            }
            if (broadcast) {
                sb.append('B');
            }
            if (ackRequested) {
                sb.append('A');
            }
            if (confirmRequested) {
                sb.append('C');
            }
            return sb.append('|').append(priority).toString();
        }

        private int controlByte1() {
            // Example: builder defaults (standard, not repeated, broadcast, LOW = 3) give 0x80 |
            // 0x20 | 0x10 | 0x0C = 0xBC.
            return (standardFrame ? 0x80 : 0) | (notRepeated ? 0x20 : 0) | (broadcast ? 0x10 : 0)
                           | (priority.getValue() << 2) | (ackRequested ? 0x02 : 0)
                           | (confirmRequested ? 0x01 : 0);
        }

        private int controlByte2() {
            // Example: a group destination with hop count 6 gives 0x80 | 0x60 | 0 = 0xE0; hopCount
            // must lie in 0..7 to fit its three bits below the 0x80 flag.
            return (destination instanceof GroupAddress ? 0x80 : 0) | (hopCount << 4) | extendedFrameFormat;
        }

        /**
         * The fixed 7 covers the control bytes, addresses and length byte that writeTo emits ahead
         * of the TPDU.
         */
        @Override
        public int length() {
            // [ctrl1..dstAddr] + tpdu.length()
            return 7 + tpdu.length();
        }

        @Override
        public void writeTo(final PacketWriter target) {
            target.writeByte(controlByte1());
            target.writeByte(controlByte2());
            source.writeTo(target);
            destination.writeTo(target);
            // Writes the TPDU size minus one, the inverse of the + 1 in readLData.
            target.writeByte(tpdu.length() - 1);
            tpdu.writeTo(target);
        }

        @Override
        public String toString() {
            return "[ctrl1:" + describeFlags() + ", hop:" + hopCount + ", extFF:" + extendedFrameFormat + ", src:"
                           + source + ", dst:" + destination + ", tpdu:" + tpdu + "]";
        }

        /**
         * Frames built here are standard, not repeated, broadcast, without ack or confirm request
         * and with extended format 0; only priority, hop count, addresses and TPDU come from the
         * builder.
         */
        LDataInfo(final LDataBuilder builder) {
            standardFrame = true;
            notRepeated = true;
            broadcast = true;
            priority = builder.priority;
            ackRequested = false;
            confirmRequested = false;
            hopCount = builder.hopCount;
            extendedFrameFormat = 0;
            source = builder.source;
            destination = builder.destination;
            tpdu = builder.npdu;
        }

        private LDataInfo(final int controlField1, final int controlField2, final IndividualAddress source,
                          final KnxAddress destination, final Tpdu npdu) {
            standardFrame = (controlField1 & 0x80) != 0;
            notRepeated = (controlField1 & 0x20) != 0;
            broadcast = (controlField1 & 0x10) != 0;
            priority = Priority.fromValue((controlField1 >>> 2) & 0x3);
            ackRequested = (controlField1 & 0x2) != 0;
            confirmRequested = (controlField1 & 0x1) != 0;
            // Three bits are kept for the hop count, so it ranges 0..7; the low four bits are the
            // extended frame format.
            hopCount = (controlField2 >>> 4) & 0x7;
            extendedFrameFormat = controlField2 & 0xF;
            this.source = source;
            this.destination = destination;
            tpdu = npdu;
        }
    }

    /**
     * Fields are public and may be changed before build; defaults are LOW priority, hop count 6
     * and source IndividualAddress.ZERO.
     */
    public static final class LDataBuilder {
        /**
         * Set by the factory methods; build passes it on as the frame's message code.
         */
        private CemiMessageCode messageCode;
        public KnxAddress destination;
        public Tpdu npdu;
        public Priority priority = Priority.LOW;
        public int hopCount = 6;
        public IndividualAddress source = IndividualAddress.ZERO;

        /**
         * Creates a new builder for a L_DATA.ind frame with specific destination and NPDU.
         *
         */
        public static LDataBuilder forIndication(final KnxAddress destination, final Tpdu npdu) {
            LDataBuilder builder = new LDataBuilder();
            builder.messageCode = CemiMessageCode.L_DATA_IND;
            builder.destination = destination;
            builder.npdu = npdu;
            return builder;
        }

        /**
         * Creates a new builder for a L_DATA.req frame with specific destination and NPDU.
         *
         */
        public static LDataBuilder forRequest(final KnxAddress destination, final Tpdu npdu) {
            LDataBuilder builder = new LDataBuilder();
            builder.messageCode = CemiMessageCode.L_DATA_REQ;
            builder.destination = destination;
            builder.npdu = npdu;
            return builder;
        }

        /**
         * Builds a new {@link LDataFrame} instance from the settings specified for this builder.
         *
         * @return LDataFrame
         */
        public LDataFrame build() {
            // Every built frame gets empty additional info, which serializes as one zero length
            // byte.
            final AdditionalInfo additionalInfo = AdditionalInfo.EMPTY;
            final LDataInfo ldataInfo = new LDataInfo(this);
            return new LDataFrame(messageCode, additionalInfo, ldataInfo);
        }
    }
}
