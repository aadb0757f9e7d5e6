/*
 * Base payload type that stores a connection type for its subclasses.
 */
package knx.frame;

import knx.protocol.ConnectionType;

public abstract class ConnectionRelatedFrame extends KnxPayload {
    protected final ConnectionType type;

    protected ConnectionRelatedFrame(final ConnectionType type) {
        this.type = type;
    }
}
