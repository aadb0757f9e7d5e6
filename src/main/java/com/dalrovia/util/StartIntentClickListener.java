/*
 * Close-button listener for UiUtil.showDialogWithIntent that starts the stored intent from the
 * activity when clicked, or only lets the dialog dismiss when the intent is null.
 */
package com.dalrovia.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class StartIntentClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Intent intent;

    /**
     * Title and message are accepted but not stored; only the activity and intent are kept.
     */
    StartIntentClickListener(String title, String message, Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = this.intent;
        if (intent != null) {
            this.activity.startActivity(intent);
        }
    }
}
