/*
 * An IOException that also carries a KNX ErrorCode, returned by getErrorCode and appended in
 * parentheses by toString.
 */
package knx.connection;

import knx.protocol.ErrorCode;

import java.io.IOException;

public class ConnectionException extends IOException {
    private final ErrorCode errorCode;

    ConnectionException(final String message, final ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + errorCode + ')';
    }
}
