/*
 * Builds a group write of 21.5 as FLOAT_16 to 1/2/3 and wraps it in a tunnelling request on
 * channel 7. The test serialises it, parses the datagram back, and checks the channel,
 * destination, last two bytes and decoded value.
 */
package knx;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;

import org.junit.Test;

import knx.frame.Apdu;
import knx.frame.LDataFrame;
import knx.frame.ServicePacket;
import knx.frame.Tpdu;
import knx.protocol.DatapointType;
import knx.protocol.GroupAddress;
import knx.protocol.PacketWriter;
import knx.protocol.tunneling.TunnelingRequest;
import knx.apdu.DataValue;

public class KnxFrameTest {
    @Test
    public void groupWriteOfFloat16TravelsInATunnelingRequest() {
        GroupAddress address = GroupAddress.parse("1/2/3");
        LDataFrame frame = LDataFrame.LDataBuilder.forRequest(address,
                Tpdu.fromApdu(Apdu.createFrame(DatapointType.FLOAT_16, 21.5))).build();
        PacketWriter bytes = TunnelingRequest.create(7, 1, frame).serialize();

        TunnelingRequest parsed = (TunnelingRequest) ServicePacket.parse(
                new DatagramPacket(bytes.getBuffer(), bytes.getLength()));
        LDataFrame received = (LDataFrame) parsed.getCemi();

        assertEquals(7, parsed.getChannelId());
        assertEquals(address, received.getDestination());
        // 0c33 is 21.5 in the 2-byte float: exponent 1 and mantissa 0x433, which is 1075. That
        // gives 0.01 × 1075 × 2 = 21.5, and these two bytes end the packet.
        assertEquals("0c33", bytes.toString().substring(bytes.toString().length() - 4));
        assertEquals(21.5, ((Number) ((DataValue) received.getApdu()).getValue(DatapointType.FLOAT_16)).doubleValue(), 0.001);
    }
}
