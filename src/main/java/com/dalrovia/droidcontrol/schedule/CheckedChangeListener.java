package com.dalrovia.droidcontrol.schedule;

import android.widget.CompoundButton;

import j.a0.c.p;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  private final p callback;
  
  CheckedChangeListener(p cb) {
    callback=(cb);
  }
  
  /**
   * Forwards each checked change, with its button and new state, to the callback.
   */
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    callback.f(buttonView, isChecked);
  }
}
