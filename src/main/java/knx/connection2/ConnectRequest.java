/*
 * Builds a connect request packet whose body is a control HPAI, a data HPAI and a tunnelling
 * connection request frame for the link layer. create derives both HPAIs from one endpoint, and
 * the body supplies its length and serialized bytes to the ServicePacket that wraps it.
 */
package knx.connection2;

import knx.frame.ConnectionRelatedFrame;
import knx.frame.Hpai;
import knx.frame.ServiceBody;
import knx.frame.ServicePacket;
import knx.protocol.PacketWriter;
import knx.protocol.ServiceType;
import knx.protocol.TunnelLayer;
import knx.protocol.tunneling.TunnelLayerConnection;

import java.net.InetSocketAddress;

public class ConnectRequest extends ServicePacket<ConnectRequest.ConnectRequestBody> {

    private ConnectRequest(final ConnectRequestBody body) {
        super(ServiceType.CORE_CONNECT_REQUEST, body);
    }

    public static ConnectRequest create(final InetSocketAddress controlEndpoint) {
        final Hpai controlHpai = Hpai.of(controlEndpoint);
        // The data endpoint is the same HPAI as the control endpoint.
        final Hpai dataHpai = controlHpai;

        final ConnectionRelatedFrame cri = new TunnelLayerConnection(TunnelLayer.TUNNEL_LINKLAYER);

        return new ConnectRequest(new ConnectRequestBody(controlHpai, dataHpai, cri));
    }

    public static class ConnectRequestBody extends ServiceBody {
        private final Hpai controlHpai;
        private final Hpai dataHpai;
        private final ConnectionRelatedFrame cri;

        @Override
        public int length() {
            // Sums the same three parts that writeTo emits, so the two must change together or the
            // declared length will not match the bytes written.
            return this.controlHpai.length() + this.dataHpai.length() + this.cri.length();
        }

        @Override
        public void writeTo(final PacketWriter writer) {
            // The order control HPAI, data HPAI, CRI fixes the wire layout; swapping these calls
            // changes the packet.
            this.controlHpai.writeTo(writer);
            this.dataHpai.writeTo(writer);
            this.cri.writeTo(writer);
        }

        @Override
        public String toString() {
            return "[ctrlHPAI:" + this.controlHpai
                    + ", dataHPAI:" + this.dataHpai
                    + ", CRI:" + this.cri
                    + "]";
        }

        private ConnectRequestBody(final Hpai controlHpai, final Hpai dataHpai, final ConnectionRelatedFrame cri) {
            this.controlHpai = controlHpai;
            this.dataHpai = dataHpai;
            this.cri = cri;
        }
    }
}
