/*
 * Single-method hook whose execute takes no arguments and returns nothing.
 */
package app.connection;

public interface Callback {
    void execute();
}
