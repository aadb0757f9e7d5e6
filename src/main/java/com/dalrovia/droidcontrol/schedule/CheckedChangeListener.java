/*
 * Adapts a two-argument Kotlin function to Android's checked-change listener, passing on the
 * toggled button and its new checked state unchanged.
 */
package com.dalrovia.droidcontrol.schedule;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function2;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  private final Function2 callback;
  
  CheckedChangeListener(Function2 cb) {
    callback=(cb);
  }
  
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    callback.invoke(buttonView, isChecked);
  }
}
