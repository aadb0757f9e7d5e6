/*
 * View holder for the text_pair layout. bind finds the two required TextViews in an existing tree
 * and wraps them with its root, and the inflate overloads create that tree from the layout first.
 */
package com.dalrovia.util.databinding;

import com.dalrovia.aycontrol.scheduler.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;


public final class TextPairBinding {

    public final TextView firstText;
    public final TextView secondText;
    private final RelativeLayout rootView;

    private TextPairBinding(RelativeLayout rootView, TextView firstText, TextView secondText) {
        this.rootView = rootView;
        this.firstText = firstText;
        this.secondText = secondText;
    }


    public static TextPairBinding bind(View view) {
        int id = R.id.firstText;
        TextView firstText = (TextView) view.findViewById(id);
        if (firstText != null) {
            id = R.id.secondText;
            TextView secondText = (TextView) view.findViewById(id);
            if (secondText != null) {
                // The root is cast without a check, so bind needs a RelativeLayout root.
                return new TextPairBinding((RelativeLayout) view, firstText, secondText);
            }
        }
        // id still holds the lookup that failed, so the message names secondText only when
        // firstText was found.
        String resourceName = view.getResources().getResourceName(id);
        String missingId = "Missing required view with ID: ";
        throw new NullPointerException(missingId.concat(resourceName));
    }


    public static TextPairBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }


    public static TextPairBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding by hand means bind always gets the layout's own root;
        // parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.text_pair, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }


    public RelativeLayout getRootView() {
        return rootView;
    }

}
