/*
 * Callback from ControlState.notifyListeners; the flag repeats its pushToRealm argument.
 */
package app.control.binding;

public interface ControlStateListener {
    void onStateChanged(ControlState<?> state, boolean pushedToRealm);

}
