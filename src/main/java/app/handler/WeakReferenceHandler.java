/*
 * Relays Android Handler messages to a target held only weakly, so queued messages do not keep it
 * reachable, and drops any message that arrives after the target has been collected.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
  
  // Held weakly so queued messages do not keep the target alive.
  private final WeakReference<T> target;

  /**
   * Binds to the looper of the calling thread.
   */
  public WeakReferenceHandler(T target) {
    this.target = new WeakReference<>(target);
  }

  protected WeakReferenceHandler(T target,Looper looper) {
    super(looper);

    this.target = new WeakReference<>(target);
  }
  @Override
  public void handleMessage(Message message) {
    T target = this.target.get();
    if (target != null) {
      onTargetMessage(target,message);
    }
  }
  
  protected abstract void onTargetMessage(T target, Message message);
}
