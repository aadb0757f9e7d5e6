/*
 * Checked exception that carries only a message, with no cause.
 */
package app.intent;

public final class PortalException
extends Exception {

    public PortalException(String s) {
        super(s);
    }
}
