/*
 * Base type for an identified endpoint, holding its address string and a ConnectionType tag.
 */
package app.profile.model;

public abstract class Connection extends Entity {
    private final ConnectionType type;
    /**
     * Package-visible and non-final, so code in this package can reassign it after construction.
     */
    String address;

    Connection(ConnectionType type, String id, String address) {
        super(id);
        this.address = address;
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public ConnectionType getType() {
        return type;
    }

    public enum ConnectionType {
        HTTP(false),
        IR(false),
        KNX(true),
        SONOS(false),
        JS(true);

        ConnectionType(boolean bidirectional) {
        }
    }
}
