/*
 * Shared singleton for the fixed two-byte group value read APDU 00 00; its private constructor
 * prevents further instances.
 */
package knx.apdu;

import knx.frame.Apdu;

public final class GroupValueRead extends Apdu {

    private GroupValueRead() {
        super((byte) 0x00, (byte) 0x00);
    }

    public static final GroupValueRead INSTANCE = new GroupValueRead();

    @Override
    public String toString() {
        return "[GroupValueRead]";
    }
}
