/*
 * Six connection states, passed with a Connection to ConnectionListener.onStateChanged.
 */
package app.connection;

public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    FAILED_TEMPORARILY,
    DISCONNECTED,
    NO_MORE_CONNECTIONS,
    NO_NETWORK,
}
