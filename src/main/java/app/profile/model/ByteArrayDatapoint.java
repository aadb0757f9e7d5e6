/*
 * Describes a write-only datapoint bound to an IR address, whose value type is always the single
 * BYTE_ARRAY code, so it reports writable but never readable.
 */
package app.profile.model;

import knx.protocol.CodedValue;

public class ByteArrayDatapoint extends Datapoint {
    public ByteArrayDatapoint(String id, IrAddress connection, String name) {
        super(id, connection, name);
    }

    public IrAddress getConnection() {
        return (IrAddress) super.getConnection();
    }

    public ByteArrayType getValueType() {
        return ByteArrayType.BYTE_ARRAY;
    }

    public boolean isReadable() {
        return false;
    }

    public boolean isWritable() {
        return true;
    }

    public enum ByteArrayType implements CodedValue {
        BYTE_ARRAY
    }
}
