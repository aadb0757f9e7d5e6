/*
 * Unchecked exception thrown by the code lookups, address parsing and packet reads; callers need
 * not declare it.
 */
package knx.protocol;

public class KnxException extends RuntimeException {

    public KnxException(String message) {
        super(message);
    }

    public KnxException(Throwable cause) {
        super(cause);
    }

    public KnxException(String message, Throwable cause) {
        super(message, cause);
    }
}
