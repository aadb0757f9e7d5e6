/*
 * Wraps a transport-layer frame whose first byte sets its kind: bit 0x80 marks a one-byte control
 * frame, bit 0x40 a numbered frame, and bits 0x3C a four-bit sequence number. Frames without the
 * control bit carry an APDU, parsed from a copy with the sequence bits cleared, while the
 * unmodified bytes stay as the frame payload. toString uses these bits to label data, connect,
 * disconnect, ack and nack frames.
 */
package knx.frame;

import knx.protocol.KnxException;

public class Tpdu extends RawFrame {

    private final Apdu apdu;

    private Tpdu(byte[] payload, Apdu apdu) {
        super(payload);
        this.apdu = apdu;
    }

    public static Tpdu fromApdu(Apdu apdu) {

        byte[] payload = apdu.payload;

        // Only the two low bits of the first byte may be set, so an APDU carrying control or
        // sequence bits is rejected with IllegalArgumentException.
        if (payload.length == 0 || ((payload[0] & 0xFC) != 0)) {
            throw new IllegalArgumentException();
        }

        return new Tpdu(payload, apdu);
    }

    public static Tpdu fromBytes(byte[] payload) {
        if (payload.length == 0) {
            throw new KnxException("TPDU is empty");
        }
        if ((payload[0] & 0xFF & 0x80) != 0) {
            // control
            if (payload.length != 1) {
                throw new KnxException("Control TPDU length > 1: " + payload.length);
            }
            return new Tpdu(payload, null);
        }
        // Non-control TPDU carrying APDU. Let's keep the payload untouched and work with a copy
        byte[] apduPayload = payload.clone();
        // Keeps only the low two bits, so a first byte of 0x46 becomes 0x02 before Apdu.parse sees
        // it.
        apduPayload[0] = (byte) (apduPayload[0] & 0x03); // strip sequence number
        // Treat as APDU
        Apdu apdu = Apdu.parse(apduPayload);
        return new Tpdu(payload, apdu);
    }

    public Apdu getApdu() {
        return apdu;
    }

    public int getSequence() {
        // For example, a first byte of 0x46 gives (0x46 & 0x3C) >> 2 = 1.
        return ((payload[0] & 0xFF) & 0x3C) >> 2;
    }

    public boolean isControl() {
        return (payload[0] & 0xFF & 0x80) != 0;
    }

    boolean isSequenced() {
        return (payload[0] & 0xFF & 0x40) != 0;
    }

    @Override
    public String toString() {
        boolean control = isControl();
        boolean sequenced = isSequenced();
        if (!control) {
            if (!sequenced) {
                return apdu.toString();
            } else {
                return "[sequence:" + getSequence() + ", apdu:" + apdu + "]";
            }
        } else {
            if (!sequenced) {
                if ((payload[0] & 0x01) == 0) {
                    return "[connect]";
                } else {
                    return "[disconnect]";
                }
            } else {
                if ((payload[0] & 0x01) == 0) {
                    return "[ack, sequence:" + getSequence() + "]";
                } else {
                    return "[nack, sequence:" + getSequence() + "]";
                }
            }
        }
    }

}
