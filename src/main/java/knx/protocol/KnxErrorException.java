/*
 * Unchecked KnxException that carries a TunnelingRequest, returned by getError, together with the
 * underlying cause.
 */
package knx.protocol;

import knx.protocol.tunneling.TunnelingRequest;

public class KnxErrorException extends KnxException {

    private final TunnelingRequest error;

    public KnxErrorException(TunnelingRequest error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public TunnelingRequest getError() {
        return error;
    }
}
