/*
 * Parses a connect response into a channel, a status, an optional data HPAI and an optional
 * connection data block, and exposes channel, status and block to callers. parse relies on the
 * caller-supplied payload length to decide which trailing parts exist, and the body can also
 * serialize itself.
 */
package knx.connection2;

import knx.frame.ConnectionRequestInfo;
import knx.frame.Hpai;
import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.ErrorCode;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

public class ConnectResponse extends ServicePacket<ConnectResponse.ConnectResponseBody> {

    private ConnectResponse(final ConnectResponseBody body) {
        super(ServiceType.CORE_CONNECT_RESPONSE, body);
    }

    /**
     * Reads in fixed order: channel byte, status byte, then the HPAI and the block only if the
     * length allows.
     */
    public static ConnectResponse parse(final PacketReader reader, final int payloadLength) {
        final int channel = reader.readByte();
        final ErrorCode error = ErrorCode.fromCode(reader.readByte());

        final Hpai dataHpai;
        // A payload of at least 10 bytes holds the HPAI after the two leading bytes, and at 14 or
        // more the block follows too; a 2-byte payload, for example, leaves both fields null.
        if (payloadLength >= 10) {
            dataHpai = Hpai.parse(reader);
        } else {
            dataHpai = null;
        }

        final ConnectionRequestInfo crd;
        if (payloadLength >= 14) {
            crd = ConnectionRequestInfo.read(reader);
        } else {
            crd = null;
        }

        return new ConnectResponse(new ConnectResponseBody(channel, error, dataHpai, crd));
    }

    public int getChannel() {
        return this.body.channel;
    }

    public ErrorCode getError() {
        return this.body.error;
    }

    /**
     * Returns null when the parsed payload was shorter than 14 bytes.
     */
    public ConnectionRequestInfo getCrd() {
        return this.body.crd;
    }

    public static class ConnectResponseBody extends ServiceBody {
        private final int channel;
        private final ErrorCode error;
        private final Hpai dataHpai;
        private final ConnectionRequestInfo crd;

        @Override
        public int length() {
            // Counts the two leading bytes plus both optional parts.
            return this.dataHpai.length() + 2 + this.crd.length();
        }

        @Override
        public void writeTo(final PacketWriter writer) {
            writer.writeByte(this.channel);
            writer.writeByte(this.error.getCode());
            this.dataHpai.writeTo(writer);
            this.crd.writeTo(writer);
        }

        @Override
        public String toString() {
            return "[channel:" + this.channel
                    + ", error:" + this.error
                    + ", dataHPAI:" + this.dataHpai
                    + ", CRD:" + this.crd
                    + "]";
        }

        private ConnectResponseBody(
                final int channel,
                final ErrorCode error,
                final Hpai dataHpai,
                final ConnectionRequestInfo crd
        ) {
            this.channel = channel;
            this.error = error;
            this.dataHpai = dataHpai;
            this.crd = crd;
        }
    }
}
