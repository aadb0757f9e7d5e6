/*
 * Parses a two-byte connection state response into a channel and an ErrorCode status, exposed
 * through getChannel and getError, and can write the same two fields back.
 */
package knx.connection2;

import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.ErrorCode;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

public class ConnectionStateResponse extends ServicePacket<ConnectionStateResponse.ConnectionStateResponseBody> {

    private ConnectionStateResponse(final ConnectionStateResponseBody body) {
        super(ServiceType.CORE_CONNECTIONSTATE_RESPONSE, body);
    }

    public static ConnectionStateResponse parse(final PacketReader reader) {
        // The channel byte comes first and the status byte second; reading them in another order
        // would swap the values.
        final int channel = reader.readByte();
        // The status byte is mapped through ErrorCode.fromCode, and writeTo turns it back into a
        // byte with getCode.
        final ErrorCode error = ErrorCode.fromCode(reader.readByte());
        return new ConnectionStateResponse(new ConnectionStateResponseBody(channel, error));
    }

    public int getChannel() {
        return this.body.channel;
    }

    public ErrorCode getError() {
        return this.body.error;
    }

    public static class ConnectionStateResponseBody extends ServiceBody {
        private final int channel;
        private final ErrorCode error;

        @Override
        public int length() {
            // The body is exactly two bytes, matching the two writes in writeTo.
            return 1 + 1;
        }

        @Override
        public void writeTo(final PacketWriter writer) {
            writer.writeByte(this.channel);
            writer.writeByte(this.error.getCode());
        }

        @Override
        public String toString() {
            return "[channel:" + this.channel
                    + ", error:" + this.error
                    + "]";
        }

        private ConnectionStateResponseBody(final int channel, final ErrorCode error) {
            this.channel = channel;
            this.error = error;
        }
    }
}
