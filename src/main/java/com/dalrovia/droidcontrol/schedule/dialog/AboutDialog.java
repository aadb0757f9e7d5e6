/*
 * Shows a modal about box filled from an AboutInfo. Factory.newInstance stores the AboutInfo in
 * the fragment's arguments under "data". onCreate reads it back into the data field, and
 * onCreateDialog binds it to the dialog_about layout and wraps that view in an AlertDialog with a
 * title and one close button. Because the value lives in the arguments, it comes back when the
 * fragment is recreated, since onCreate reads it again each time.
 */
package com.dalrovia.droidcontrol.schedule.dialog;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.databinding.DataBindingUtil;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.aycontrol.scheduler.databinding.AbstractDialogAboutBinding;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AboutDialog extends androidx.fragment.app.DialogFragment {
    private static final String KEY_DATA = "data";
    /**
     * Null when the fragment has no arguments or nothing under "data"; the value is handed to the
     * binding either way.
     */
    private AboutInfo data;
    public static final AboutDialog.Factory Companion = new AboutDialog.Factory((DefaultConstructorMarker)null);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Has to run before onCreateDialog, which reads this field, and the key must match the one
        // newInstance writes.
        this.data = arguments != null ? (AboutInfo)arguments.getParcelable("data") : null;
    }

    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AbstractDialogAboutBinding binding = (AbstractDialogAboutBinding)DataBindingUtil.inflate(LayoutInflater.from((Context)this.getActivity()), R.layout.dialog_about, (ViewGroup)null, false);
        Intrinsics.checkNotNullExpressionValue(binding, "binding");
        binding.setDialogModel(this.data);
        // A null click listener still closes the dialog when the button is pressed, which is the
        // default AlertDialog behaviour.
        AlertDialog dialog = (new Builder(this.requireContext())).setTitle(R.string.about_dialog_title).setView(binding.getRoot()).setPositiveButton(R.string.close, (OnClickListener)null).create();
        Intrinsics.checkNotNullExpressionValue(dialog, "AlertDialog.Builder(requ…ll)\n            .create()");
        return dialog;
    }

    public static final class Factory {
        public final AboutDialog newInstance(AboutInfo data) {
            Intrinsics.checkNotNullParameter(data, "data");
            AboutDialog aboutDialog = new AboutDialog();
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putParcelable("data", (Parcelable)data);
            Unit unit = Unit.INSTANCE;
            aboutDialog.setArguments(bundle);
            return aboutDialog;
        }

        private Factory() {
        }

        public/* synthetic */ Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
