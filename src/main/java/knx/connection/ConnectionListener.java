/*
 * Callbacks a connection invokes for each received L_Data frame with its sender, for an unexpected
 * close, and once connected.
 */
package knx.connection;

import knx.frame.LDataFrame;
import knx.protocol.ErrorCode;

import java.io.IOException;
import java.net.InetAddress;

public interface ConnectionListener {
    void onFrameReceived(LDataFrame frame, InetAddress fromAddress);

    void onClosedUnexpectedly(String message, IOException reason, ErrorCode errorCode);

    void onConnected();
}
