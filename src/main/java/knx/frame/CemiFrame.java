/*
 * Represents a cEMI frame as a message code, additional info and a typed body. read decodes the
 * code byte and, for the three L_Data codes, builds an LDataFrame; any other code raises
 * KnxException. writeTo emits code, additional info and body in that order, and length adds them
 * up the same way.
 */
package knx.frame;

import knx.protocol.CemiMessageCode;
import knx.protocol.KnxException;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;

public abstract class CemiFrame<S extends FrameBody> extends ServiceBody {
    private final CemiMessageCode messageCode;
    private final AdditionalInfo additionalInfo;
    /**
     * Package-visible so LDataFrame can reach its body fields.
     */
    final S info;

    CemiFrame(final CemiMessageCode messageCode, final AdditionalInfo additionalInfo, final S info) {
        this.messageCode = messageCode;
        this.additionalInfo = additionalInfo;
        this.info = info;
    }

    /**
     * Reads a cEMI frame from a PacketReader.
     */
    public static CemiFrame<?> read(final PacketReader reader) {
        final CemiMessageCode messageCode = CemiMessageCode.fromCode(reader.readByte());
        switch (messageCode) {
        case L_DATA_REQ:
        case L_DATA_CON:
        case L_DATA_IND:
            final AdditionalInfo info = AdditionalInfo.read(reader);
            final LDataFrame.LDataInfo ldataInfo = LDataFrame.readLData(reader);
            return new LDataFrame(messageCode, info, ldataInfo);
        default:
            throw new KnxException("Unsupported cEMI message code " + messageCode);
        }
    }

    @Override
    public int length() {
        // The 1 is the message code byte; this sum must stay in step with writeTo.
        return additionalInfo.length() + 1 + info.length();
    }

    @Override
    public void writeTo(final PacketWriter target) {
        target.writeByte(messageCode.getCode());
        additionalInfo.writeTo(target);
        info.writeTo(target);
    }

    /**
     * Returns the cEMI message code.
     */
    public CemiMessageCode getMessageCode() {
        return messageCode;
    }

    @Override
    public String toString() {
        return "[mc:" + messageCode + ", info:" + info + "]";
    }
}
