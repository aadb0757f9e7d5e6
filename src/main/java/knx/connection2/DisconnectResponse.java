/*
 * Holds a disconnect response of a channel and an ErrorCode status, built either with create for
 * sending or with parse from received bytes, and written back as exactly two bytes.
 */
package knx.connection2;

import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.ErrorCode;
import knx.protocol.PacketReader;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;

public class DisconnectResponse extends ServicePacket<DisconnectResponse.DisconnectResponseBody> {

    private DisconnectResponse(final DisconnectResponseBody body) {
        super(ServiceType.CORE_DISCONNECT_RESPONSE, body);
    }

    /**
     * Used to answer a disconnect; writeTo emits the given error as its code.
     */
    public static DisconnectResponse create(final int channel, final ErrorCode error) {
        return new DisconnectResponse(new DisconnectResponseBody(channel, error));
    }

    public static DisconnectResponse parse(final PacketReader reader) {
        final int channel = reader.readByte();
        final ErrorCode error = ErrorCode.fromCode(reader.readByte());
        // Reads the channel, then the status, the same order in which writeTo emits them.
        return new DisconnectResponse(new DisconnectResponseBody(channel, error));
    }

    public static class DisconnectResponseBody extends ServiceBody {
        private final int channel;
        private final ErrorCode error;

        @Override
        public int length() {
            // Length stays 2 whatever the status value.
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

        private DisconnectResponseBody(final int channel, final ErrorCode error) {
            this.channel = channel;
            this.error = error;
        }
    }
}
