/*
 * Listener with one method per tunnel event. State events carry a text description, and some also
 * carry the Connection concerned; address problems arrive one Datapoint per call instead of paired
 * as in ConnectionListener.
 */
package app.connection;

import app.profile.model.Connection;
import app.profile.model.Datapoint;

/**
 * Receives the connection state changes of a realm, with descriptions as text.
 */
public interface TunnelEventListener {
    void onUserQuit(String message);
    void onAddressNotWritable(Datapoint address);
    void onStarted(String message);
    void onAddressNotReadable(Datapoint address);
    void onFailedTemporarily(String description, Connection connection);
    void onNoMoreConnections(String description, Connection connection);
    void onConnected(String description);
    void onConnecting(String description, Connection connection);
    void onNoNetwork();
    void onDisconnected(String description, Connection connection);
}
