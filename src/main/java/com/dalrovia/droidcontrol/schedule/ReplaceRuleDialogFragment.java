/*
 * Builds the confirmation dialog shown when an imported rule conflicts with an existing one.
 * Factory.newInstance keeps the listener in a field and puts the rule name and conflict count into
 * the fragment arguments. onCreateDialog reads those arguments back to fill the message and to
 * decide whether the repeat-for-all checkbox appears. The Replace and Skip buttons hand the
 * binding and this fragment to ConfirmClickListener and SkipClickListener. These read the checkbox
 * at click time and call onConfirm or onSkip on the listener. The listener is never stored in the
 * arguments, so an instance not built by newInstance has a null listener and its buttons call
 * nothing.
 */
package com.dalrovia.droidcontrol.schedule;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalrovia.aycontrol.scheduler.R;
import com.dalrovia.aycontrol.scheduler.databinding.DialogConfirmRuleImportBinding;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class ReplaceRuleDialogFragment extends DialogFragment {
    /**
     * The argument keys are shared by newInstance, which writes them, and onCreateDialog, which
     * reads them.
     */
    private static final String KEY_NUMBER_OF_CONFLICTS = "numberOfConflicts";

    private static final String KEY_RULE_NAME = "ruleName";

    public static final String TAG = "replaceRuleDialogFragment";

    public static final Factory Companion = new Factory((DefaultConstructorMarker) null);
    /**
     * Package-private so the two click listeners can read it when a button is pressed.
     */
    ReplaceListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        Bundle arguments = this.getArguments();
        // Without arguments the rule name is null, and the count below falls back to 0.
        String ruleName = arguments != null ? arguments.getString(KEY_RULE_NAME) : null;
        arguments = this.getArguments();
        // getInt returns 0 for a missing key, and a count of 0 hides the checkbox.
        int numberOfConflicts = arguments != null ? arguments.getInt(KEY_NUMBER_OF_CONFLICTS) : 0;
        // Inflated without a parent, because its root becomes the dialog's custom view.
        DialogConfirmRuleImportBinding binding = DialogConfirmRuleImportBinding.inflate(LayoutInflater.from(context));

        final TextView messageView = binding.ruleImportMessageTextView;
        Intrinsics.checkNotNullExpressionValue(messageView, "ruleImportMessageTextView");
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String text = this.getString(R.string.import_rules_replace_dialog_message_format_string);
        Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.impor…og_message_format_string)");
        // The rule name fills the message format string.
        String messageText = String.format(text, new Object[]{ruleName});
        Intrinsics.checkNotNullExpressionValue(messageText, "java.lang.String.format(format, *args)");
        messageView.setText(messageText);

        final CheckBox checkBox = binding.ruleImportRepeatForAllCheckbox;
        Intrinsics.checkNotNullExpressionValue(checkBox, "ruleImportRepeatForAllCheckbox");
        // The checkbox only makes sense when further conflicts remain. For example, 3 conflicts
        // show it, while 1 conflict sets it to GONE, so it takes no space.
        boolean enabled = numberOfConflicts > 1;

        final CheckBox checkBox2 = checkBox;
        checkBox2.setVisibility(enabled ? View.VISIBLE : View.GONE);

        CheckBox checkBox3 = binding.ruleImportRepeatForAllCheckbox;
        Intrinsics.checkNotNullExpressionValue(checkBox3, "ruleImportRepeatForAllCheckbox");
        text = this.getString(R.string.import_rules_replace_dialog_repeat_for_all_checkbox);
        Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.impor…_repeat_for_all_checkbox)");
        // The total count goes into the checkbox label, for example 3 for three conflicts.
        text = String.format(text, new Object[]{numberOfConflicts});
        Intrinsics.checkNotNullExpressionValue(text, "java.lang.String.format(format, *args)");
        checkBox3.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert);
        builder.setView(binding.getRoot());
        builder.setTitle(R.string.import_rules_confirm_dialog_title);
        builder.setCancelable(false);
        // Replace maps to onConfirm and Skip maps to onSkip. Each passes the checkbox state as
        // repeatForAll.
        builder.setPositiveButton((int) R.string.import_rules_replace, new  ConfirmClickListener(binding, this, ruleName, numberOfConflicts, context));
        builder.setNegativeButton((int) R.string.import_rules_skip, new  SkipClickListener(binding, this, ruleName, numberOfConflicts, context));
        AlertDialog confirmImportDialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(confirmImportDialog, "AlertDialog.Builder(cont…                .create()");
        return confirmImportDialog;
    }

    /**
     * repeatForAll is the checkbox's checked state at the moment the button is clicked.
     */
    public interface ReplaceListener {
        void onConfirm(boolean repeatForAll);

        void onSkip(boolean repeatForAll);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The listener and rule name must be non-null, and the count is stored as given.
         */
        public final ReplaceRuleDialogFragment newInstance(ReplaceListener listener, String ruleName, int numberOfConflicts) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            Intrinsics.checkNotNullParameter(ruleName, "ruleName");

            ReplaceRuleDialogFragment fragment = new ReplaceRuleDialogFragment();
            fragment.listener = listener;

            Bundle bundle = new Bundle();
            bundle.putString(ReplaceRuleDialogFragment.KEY_RULE_NAME, ruleName);
            bundle.putInt(ReplaceRuleDialogFragment.KEY_NUMBER_OF_CONFLICTS, numberOfConflicts);

            fragment.setArguments(bundle);

            return fragment;
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
