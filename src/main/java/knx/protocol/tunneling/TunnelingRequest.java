/*
 * Tunneling request packet: a four-byte connection header (length 4, channel id, sequence,
 * reserved zero) followed by a cEMI frame. create wraps an outgoing LDataFrame. readFrom parses an
 * incoming request, and when parsing fails it attaches a partial request to a KnxErrorException so
 * the caller still gets whatever was read.
 */
package knx.protocol.tunneling;

import knx.frame.CemiFrame;
import knx.frame.LDataFrame;
import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.KnxErrorException;
import knx.protocol.KnxException;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

public class TunnelingRequest extends ServicePacket<TunnelingRequest.TunnelingRequestBody> {

    private TunnelingRequest(TunnelingRequestBody body) {
        super(ServiceType.TUNNELING_REQUEST, body);
    }

    public static TunnelingRequest create(int channel, int sequence, LDataFrame cemi) {
        return new TunnelingRequest(new TunnelingRequestBody(channel, sequence, cemi));
    }

    /**
     * The length argument is not used; CemiFrame.read decides how many bytes follow the header.
     */
    public static TunnelingRequest readFrom(PacketReader reader, int length) {
        // Any field not read before a failure keeps -1 or null in the request attached to the
        // exception.
        int channel = -1;
        CemiFrame cemi = null;
        int sequence = -1;
        try {
            if (reader.readByte() != 0x04) {
                throw new KnxException("Unexpected connection header length");
            }
            channel = reader.readByte();
            sequence = reader.readByte();
            // The reserved byte is read and dropped so the cEMI frame starts at the right offset.
            reader.readByte(); // reserved
            cemi = CemiFrame.read(reader);
            return new TunnelingRequest(new TunnelingRequestBody(channel, sequence, cemi));
        }
        catch (KnxException e) {
            // Only KnxException is converted; if CemiFrame.read throws, for example, the attached
            // request has the real channel and sequence but a null cEMI frame.
            throw new KnxErrorException(new TunnelingRequest(new TunnelingRequestBody(channel, sequence, cemi)), e);
        }
    }

    public CemiFrame<?> getCemi() {
        return body.cemi;
    }

    public int getChannelId() {
        return body.channelId;
    }

    public int getSequence() {
        return body.sequence;
    }

    public static class TunnelingRequestBody extends ServiceBody {
        private final int channelId;
        private final int sequence;
        private final CemiFrame<?> cemi;

        private TunnelingRequestBody(int channelId, int sequence, CemiFrame<?> cemi) {
            this.channelId = channelId;
            this.sequence = sequence;
            this.cemi = cemi;
        }

        @Override
        public int length() {
            // Four header bytes plus the cEMI frame, so a 10-byte frame gives 14; this needs a
            // cEMI frame to be present.
            return cemi.length() + 4;
        }

        @Override
        public void writeTo(PacketWriter writer) {
            writer.writeByte(0x04); // Structure length
            writer.writeByte(channelId);
            writer.writeByte(sequence);
            writer.writeByte(0x00); // reserved
            cemi.writeTo(writer);
        }

        @Override
        public String toString() {
            return "[channel:"+channelId+", seq:"+sequence+", cEMI:"+cemi+"]";
        }
    }
}
