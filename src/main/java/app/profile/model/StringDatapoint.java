/*
 * Describes a write-only datapoint bound to a URL resource, whose value type is always the single
 * STRING code.
 */
package app.profile.model;

import knx.protocol.CodedValue;

public class StringDatapoint extends Datapoint {
    public StringDatapoint(String id, UrlResource connection, String name) {
        super(id, connection, name);
    }

    public UrlResource getConnection() {
        // The cast holds because the constructor accepts only a UrlResource.
        return (UrlResource) super.getConnection();
    }

    public StringType getValueType() {
        return StringType.STRING;
    }

    public boolean isReadable() {
        return false;
    }

    public boolean isWritable() {
        return true;
    }

    public enum StringType implements CodedValue {
        STRING
    }
}
