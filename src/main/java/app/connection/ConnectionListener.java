package app.connection;

import app.profile.model.Connection;
import app.profile.model.Datapoint;

/**
 * Receives connection status changes and the addresses that could not be read or written.
 */
public interface ConnectionListener {
    void onUserQuit(String message);
    void onConnected();
    void onStarted(String message);
    void onStateChanged(ConnectionState state, Connection connection);
    void onAddressErrors(Datapoint notReadable, Datapoint notWritable);
}
