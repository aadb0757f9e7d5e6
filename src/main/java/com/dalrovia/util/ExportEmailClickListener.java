/*
 * Dialog button listener that passes its captured context and file to the UiUtil plain export
 * email send when its button is clicked.
 */
package com.dalrovia.util;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

final class ExportEmailClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final File file;

    ExportEmailClickListener(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and button index are ignored, so any button wired to this listener sends the
        // email.
        UiUtil.sendExportEmail(UiUtil.INSTANCE, this.context, this.file);
    }
}
