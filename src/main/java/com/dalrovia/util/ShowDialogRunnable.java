/*
 * Builds and shows an alert dialog with a single Close button. UiUtil.showDialog posts it through
 * Activity.runOnUiThread, so the dialog is created on the UI thread even when the caller runs on
 * another thread. The optional runnable runs when Close is pressed.
 */
package com.dalrovia.util;

import com.dalrovia.aycontrol.scheduler.R;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

final class ShowDialogRunnable implements Runnable {
    private final Activity activity;
    private final String message;
    private final Runnable runnable;
    private final String title;

    ShowDialogRunnable(Activity activity, String title, String message, Runnable runnable) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        // The theme wrapper gives the dialog AlertDialogTheme whatever the activity's own theme
        // is.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this.activity, R.style.AlertDialogTheme)).create();

        dialog.setIcon(R.drawable.alert);

        dialog.setTitle(this.title);
        dialog.setMessage(this.message);
        // Back and outside taps cannot dismiss it, so the Close button is the only way out and the
        // callback is always reached.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.activity.getString(R.string.closeButton), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Runnable runnable = ShowDialogRunnable.this.runnable;
                // A null runnable makes Close a plain dismiss.
                if (runnable != null) {
                    runnable.run();
                }
            }
        });

        // Show the dialog if the activity is alive
        if (!this.activity.isFinishing()) {
            dialog.show();
        }
    }
}
