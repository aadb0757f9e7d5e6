/*
 * Dialog button listener that passes its captured context and file to the UiUtil rule-export email
 * send when its button is clicked.
 */
package com.dalrovia.util;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

final class ExportEmailCheckedClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final File file;

    ExportEmailCheckedClickListener(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // That send shows a toast when no app can handle the email intent.
        UiUtil.sendExportEmailChecked(UiUtil.INSTANCE, this.context, this.file);
    }
}
