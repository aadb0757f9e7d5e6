/*
 * Finds the views of the rule-import confirmation layout and holds them as typed fields. The
 * inflate methods inflate the layout and pass it to bind, which looks up each required view by id.
 * If a required view is missing, bind throws an exception that names the missing resource.
 */
package com.dalrovia.aycontrol.scheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovia.aycontrol.scheduler.R;

public final class DialogConfirmRuleImportBinding {
    private final LinearLayout root;
    public final TextView ruleImportMessageTextView;
    public final CheckBox ruleImportRepeatForAllCheckbox;

    private DialogConfirmRuleImportBinding(LinearLayout root, TextView textView, CheckBox checkBox) {
        this.root = root;
        this.ruleImportMessageTextView = textView;
        this.ruleImportRepeatForAllCheckbox = checkBox;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static DialogConfirmRuleImportBinding bind(View rootView) {
        // i always holds the id of the most recent lookup, so the exception below names the first
        // view that was not found.
        int i = R.id.ruleImportMessageTextView;
        TextView textView = (TextView) rootView.findViewById(R.id.ruleImportMessageTextView);
        if (textView != null) {
            i = R.id.ruleImportRepeatForAllCheckbox;
            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.ruleImportRepeatForAllCheckbox);
            if (checkBox != null) {
                // The root view is cast to LinearLayout, so a layout with a different root type
                // fails here.
                return new DialogConfirmRuleImportBinding((LinearLayout) rootView, textView, checkBox);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    public static DialogConfirmRuleImportBinding inflate(LayoutInflater inflater) {
        // The view is inflated without a parent and is not attached.
        return inflate(inflater, null, false);
    }

    public static DialogConfirmRuleImportBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the view itself; attaching is done separately below, so parent
        // must be non-null when attachToParent is true.
        View view = inflater.inflate(R.layout.dialog_confirm_rule_import, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
