/*
 * Acknowledgement for tunneling requests, with a four-byte body of length, channel id, sequence
 * number and error code. fromRequest builds a success ack from a received TunnelingRequest, and
 * readFrom parses an incoming ack whose fields the getters expose.
 */
package knx.protocol.tunneling;

import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.ErrorCode;
import knx.protocol.KnxException;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

public class TunnelingAck extends ServicePacket<TunnelingAck.TunnelingAckBody> {

    private TunnelingAck(TunnelingAckBody body) {
        super(ServiceType.TUNNELING_ACK, body);
    }

    /**
     * Copies the request's channel id and sequence unchanged and always reports E_NO_ERROR.
     */
    public static TunnelingAck fromRequest(TunnelingRequest request) {
        return new TunnelingAck(new TunnelingAckBody(request.getChannelId(), request.getSequence(), ErrorCode.E_NO_ERROR));
    }

    /**
     * Ignores the length argument and reads exactly four bytes; a first byte other than 4 throws
     * KnxException before channel, sequence and error are read.
     */
    public static TunnelingAck readFrom(PacketReader reader, int length) {
        int structureLength = reader.readByte();
        if (structureLength != 0x04)
            throw new KnxException("Unexpected connection header length");
        int channel = reader.readByte();
        int sequence = reader.readByte();
        ErrorCode error = ErrorCode.fromCode(reader.readByte());
        return new TunnelingAck(new TunnelingAckBody(channel, sequence, error));
    }

    public int getChannelId() {
        return body.channelId;
    }

    public ErrorCode getError() {
        return body.error;
    }

    public int getSequence() {
        return body.sequence;
    }

    /**
     * Immutable body, built only by fromRequest and readFrom through the private constructor.
     */
    public static class TunnelingAckBody extends ServiceBody {
        private final int channelId;
        private final int sequence;
        private final ErrorCode error;

        private TunnelingAckBody(int channelId, int sequence, ErrorCode error) {
            this.channelId = channelId;
            this.sequence = sequence;
            this.error = error;
        }

        @Override
        public int length() {
            // Fixed size: the length byte plus one byte each for channel, sequence and error.
            return 4;
        }

        @Override
        public void writeTo(PacketWriter writer) {
            writer.writeByte(0x04); // Structure length
            writer.writeByte(channelId);
            writer.writeByte(sequence);
            writer.writeByte(error.getCode());
        }

        @Override
        public String toString() {
            return "[channel:"+channelId+", seq:"+sequence+", error:"+error+"]";
        }
    }
}
