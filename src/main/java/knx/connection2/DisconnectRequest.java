/*
 * Creates or parses a disconnect request made of a channel, a reserved byte and a control HPAI,
 * and serializes it back. create builds the HPAI from a given endpoint, while parse reads it from
 * the stream.
 */
package knx.connection2;

import knx.frame.Hpai;
import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

import java.net.InetSocketAddress;

public class DisconnectRequest extends ServicePacket<DisconnectRequest.DisconnectRequestBody> {

    private DisconnectRequest(final DisconnectRequestBody body) {
        super(ServiceType.CORE_DISCONNECT_REQUEST, body);
    }

    public static DisconnectRequest create(final int channel, final InetSocketAddress controlEndpoint) {
        final Hpai controlHpai = Hpai.of(controlEndpoint);
        return new DisconnectRequest(new DisconnectRequestBody(channel, controlHpai));
    }

    public static DisconnectRequest parse(final PacketReader reader) {
        final int channel = reader.readByte();
        reader.readByte(); // Skip second byte
        // The HPAI is read right after the two leading bytes, so the reader must be positioned at
        // the channel byte when parse is called.
        final Hpai controlHpai = Hpai.parse(reader);
        return new DisconnectRequest(new DisconnectRequestBody(channel, controlHpai));
    }

    public static class DisconnectRequestBody extends ServiceBody {
        private final int channel;
        private final Hpai controlHpai;

        @Override
        public int length() {
            // Two leading bytes plus the HPAI, matching what writeTo emits.
            return 2 + this.controlHpai.length();
        }

        @Override
        public void writeTo(final PacketWriter writer) {
            writer.writeByte(this.channel);
            // Writes 0 for the byte that parse discards, so a parsed request written out again
            // carries 0 there whatever arrived.
            writer.writeByte(0);
            this.controlHpai.writeTo(writer);
        }

        @Override
        public String toString() {
            return "[channel:" + this.channel
                    + ", controlHPAI:" + this.controlHpai
                    + "]";
        }

        private DisconnectRequestBody(final int channel, final Hpai controlHpai) {
            this.channel = channel;
            this.controlHpai = controlHpai;
        }
    }
}
