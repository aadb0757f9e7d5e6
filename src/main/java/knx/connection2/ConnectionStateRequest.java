/*
 * Builds a connection state request for a channel, pairing it with a control HPAI made from the
 * wildcard endpoint, and serializes the channel, a zero byte and that HPAI.
 */
package knx.connection2;

import knx.frame.Hpai;
import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

public class ConnectionStateRequest extends ServicePacket<ConnectionStateRequest.ConnectionStateRequestBody> {

    private ConnectionStateRequest(final ConnectionStateRequestBody body) {
        super(ServiceType.CORE_CONNECTIONSTATE_REQUEST, body);
    }

    public static ConnectionStateRequest create(final int channel) {
        // The HPAI comes from Hpai.wildcardEndpoint rather than from a caller endpoint, so create
        // needs only the channel.
        final Hpai controlHpai = Hpai.of(Hpai.wildcardEndpoint);
        return new ConnectionStateRequest(new ConnectionStateRequestBody(channel, controlHpai));
    }

    public static class ConnectionStateRequestBody extends ServiceBody {
        private final int channel;
        private final Hpai controlHpai;

        @Override
        public int length() {
            return 1 + 1 + this.controlHpai.length();
        }

        @Override
        public void writeTo(final PacketWriter writer) {
            writer.writeByte(this.channel);
            // A zero byte always sits between channel and HPAI, and length counts it as the second
            // 1.
            writer.writeByte(0);
            this.controlHpai.writeTo(writer);
        }

        @Override
        public String toString() {
            return "[channel:" + this.channel
                    + ", controlHPAI:" + this.controlHpai
                    + "]";
        }

        private ConnectionStateRequestBody(final int channel, final Hpai controlHpai) {
            this.channel = channel;
            this.controlHpai = controlHpai;
        }
    }
}
