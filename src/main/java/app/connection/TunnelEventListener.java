package app.connection;

import app.profile.model.Connection;
import app.profile.model.Datapoint;

/**
 * Receives log, warning, error and frame events from a tunnel, with descriptions as text.
 */
public interface TunnelEventListener {
    void onLog(String message);
    void onAddressAssigned(Datapoint address);
    void onWarning(String message);
    void onAddressRemoved(Datapoint address);
    void onFrameReceived(String description, Connection connection);
    void onFrameSent(String description, Connection connection);
    void onError(String description);
    void onFrameFailed(String description, Connection connection);
    void onReset();
    void onIndication(String description, Connection connection);
}
