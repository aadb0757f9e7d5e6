/*
 * Handles user clicks on the logging switch: it checks that storage is mounted, saves the switch
 * state as the logging preference, and reloads the log view when logging is on.
 */
package com.dalrovia.util;

import android.view.View;
import android.widget.Switch;

import org.slf4j.impl.AndroidLogger;

final class ToggleLoggingClickListener implements View.OnClickListener {
    final BaseLogDialogFragment fragment;
    final Switch toggleSwitch;

    @Override
    public final void onClick(View view) {

        // By the time onClick runs, the switch has already flipped. Turning it on without mounted
        // storage shows an error and flips it back off before the preference is saved.
        if (this.toggleSwitch.isChecked() && !this.fragment.isExternalStorageMounted) {
            this.fragment.showSdCardErrorMessage();
            this.toggleSwitch.setChecked(false);
        }

        AndroidLogger.Companion_2.setLoggingPreference(this.toggleSwitch.isChecked());
        if (this.toggleSwitch.isChecked()) {
            this.fragment.updateLogView();
        }

    }

    ToggleLoggingClickListener(Switch toggleSwitch, BaseLogDialogFragment fragment) {
        this.toggleSwitch = toggleSwitch;
        this.fragment = fragment;
    }

}
