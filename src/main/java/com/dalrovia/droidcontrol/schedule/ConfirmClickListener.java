/*
 * Positive-button handler for the rule-replace dialog. On each click it looks up the fragment's
 * listener and, if one is set, calls onConfirm with the current checked state of the
 * repeat-for-all checkbox.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.dalrovia.aycontrol.scheduler.databinding.DialogConfirmRuleImportBinding;

import kotlin.jvm.internal.Intrinsics;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DialogConfirmRuleImportBinding binding;
    final ReplaceRuleDialogFragment fragment;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The listener is read from the fragment at click time rather than copied in the
        // constructor, so the one called is whatever the fragment holds when the button is
        // pressed. When it is null, the click calls nothing.
        ReplaceRuleDialogFragment.ReplaceListener listener = fragment.listener;

        if (listener != null) {
            CheckBox checkBox = binding.ruleImportRepeatForAllCheckbox;
            Intrinsics.checkNotNullExpressionValue(checkBox, "ruleImportRepeatForAllCheckbox");
            listener.onConfirm(checkBox.isChecked());
        }
    }

    ConfirmClickListener(DialogConfirmRuleImportBinding binding, ReplaceRuleDialogFragment fragment, String ruleName, int numberOfConflicts, Context context) {
        this.binding = binding;
        this.fragment = fragment;
    }
}
