package app.connection;

import app.profile.model.Connection;
import app.profile.model.Datapoint;

/**
 * Receives connection status, messages and address changes.
 */
public interface ConnectionListener {
    void onMessage(String message);
    void onConnected();
    void onDisconnected(String message);
    void onStateChanged(ConnectionState state, Connection connection);
    void onAddressChanged(Datapoint ip, Datapoint lan);
}
