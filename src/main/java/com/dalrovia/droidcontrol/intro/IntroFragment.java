/*
 * Shows one intro page with a title, a scrolling justified message, an icon, up to two action
 * buttons and a close button, all set up from resource ids that Factory.create stores on a new
 * instance. onCreateView inflates the layout and onViewCreated fills it from those fields, so they
 * must be set before the view is created. A button whose text id is 0 stays invisible. A button
 * callback receives this fragment when clicked, and the close button finishes the host activity.
 */
package com.dalrovia.droidcontrol.intro;

import com.dalrovia.aycontrol.scheduler.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntroFragment extends Fragment {

    private final org.slf4j.Logger logger = LoggerFactory.getLogger("IntroFragment");
    /**
     * Called with this fragment when button1 is clicked; null leaves the button with no listener.
     * It is held only in this field, not in the arguments bundle.
     */
    private Function1<? super IntroFragment, Unit> button1OnClick;
    private Function1<? super IntroFragment, Unit> button2OnClick;
    /**
     * String and drawable resource ids read in onViewCreated; a button text id of 0 hides that
     * button.
     */
    private int titleResId;
    private int messageResId;
    private int iconResId;
    private int button2TextResId;
    private int button1TextResId;
    /**
     * A View visibility constant passed unchanged to the close button; 0 is View.VISIBLE.
     */
    private int closeButtonVisibility;

    public static final Factory Companion = new Factory(null);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.intro_fragment, container, false);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatTextView titleTextView = (AppCompatTextView) getView().findViewById(R.id.titleTextView);

        String titleStr = null;
        // Only the title lookup is guarded: a failing id logs a warning and the text view gets
        // null, which shows as empty text.
        try {
            titleStr = getString(titleResId);
        } catch (Exception e) {
            logger.warn("Couldn't load titleResId: " + titleResId);
        }
        titleTextView.setText(titleStr);
        final AppCompatTextView messageTextView = (AppCompatTextView) getView().findViewById(R.id.messageTextView);
        messageTextView.setText(getString(messageResId));
        // Lets a message longer than the view scroll inside it.
        messageTextView.setMovementMethod(new ScrollingMovementMethod());
        // setJustificationMode exists only from API 26, and mode 1 is inter-word justification;
        // older devices keep the default alignment.
        if (Build.VERSION.SDK_INT >= 29) {
            messageTextView.setJustificationMode(1);
        } else if (Build.VERSION.SDK_INT >= 26) {
            messageTextView.setJustificationMode(1);
        }
        final AppCompatButton button1 = (AppCompatButton) getView().findViewById(R.id.button1);
        initButton(button1, button1TextResId, button1OnClick);
        final AppCompatButton button2 = (AppCompatButton) getView().findViewById(R.id.button2);
        initButton(button2, button2TextResId, button2OnClick);
        final AppCompatImageView imageView = (AppCompatImageView) getView().findViewById(R.id.iconImageView);
        imageView.setImageResource(iconResId);
        ((AppCompatButton) getView().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // getActivity is null once the fragment is detached, so a late click does nothing.
                final Activity activity = IntroFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        final AppCompatButton closeButton = (AppCompatButton) getView().findViewById(R.id.closeButton);
        closeButton.setVisibility(closeButtonVisibility);
    }

    /**
     * Shows the button with its text, or hides it when resId is 0; the listener is attached only
     * when an action is given.
     */
    private final void initButton(Button button, int resId, Function1<? super IntroFragment, Unit> action) {
        if (resId == 0) {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the other button
            // does not shift.
            button.setVisibility(View.INVISIBLE);
            return;
        }
        button.setText(getString(resId));
        // With text but no action the button is shown and a click does nothing.
        if (action != null) {
            button.setOnClickListener(new IntroFragment.ButtonClickListener(action, button, this, resId, action));
        }
    }

    protected final int getButton1TextResId() {
        return button1TextResId;
    }

    protected final void setButton1TextResId(int button1TextResId) {
        this.button1TextResId = button1TextResId;
    }

    protected final int getButton2TextResId() {
        return button2TextResId;
    }

    protected final void setButton2TextResId(int button2TextResId) {
        this.button2TextResId = button2TextResId;
    }

    public final int getCloseButtonVisibility() {
        return closeButtonVisibility;
    }

    /**
     * Public, unlike the other setters; it takes effect only if set before onViewCreated runs.
     */
    public final void setCloseButtonVisibility(int closeButtonVisibility) {
        this.closeButtonVisibility = closeButtonVisibility;
    }

    protected final int getIconResId() {
        return iconResId;
    }

    protected final void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    protected final int getMessageResId() {
        return messageResId;
    }

    protected final void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    protected final int getTitleResId() {
        return titleResId;
    }

    protected final void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Builds configured instances; the constructor taking a marker ignores its argument and
     * delegates to the private one.
     */
    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        // $FF: synthetic method
        public static IntroFragment createWithDefaults(IntroFragment.Factory factory, int titleResId, int messageResId, int iconResId, int button1TextResId, Function1 button1OnClick, int button2TextResId, Function1 button2OnClick, int showCloseButton, int mask, Object marker) {
            // Each set mask bit resets one trailing argument to its default before create is
            // called: 8 button1 text, 16 button1 action, 32 button2 text, 64 button2 action, 128
            // close-button visibility. For example, mask 96 (32 + 64) hides the second button.
            // Lower bits are not checked, so title, message and icon are always taken as passed.
            if ((mask & 8) != 0) {
                button1TextResId = 0;
            }

            if ((mask & 16) != 0) {
                button1OnClick = null;
            }

            if ((mask & 32) != 0) {
                button2TextResId = 0;
            }

            if ((mask & 64) != 0) {
                button2OnClick = null;
            }

            if ((mask & 128) != 0) {
                // 0 is View.VISIBLE, so by default the close button is shown.
                showCloseButton = 0;
            }

            return factory.create(titleResId, messageResId, iconResId, button1TextResId, button1OnClick, button2TextResId, button2OnClick, showCloseButton);
        }

        public final IntroFragment create(int titleResId, int messageResId, int iconResId, int button1TextResId, Function1<? super IntroFragment, Unit> button1OnClick, int button2TextResId, Function1<? super IntroFragment, Unit> button2OnClick, int showCloseButton) {
            // All fields are set here before the fragment is attached, because onViewCreated reads
            // them.
            final IntroFragment fragment = new IntroFragment();
            // Keeps this instance, and with it these plain fields and callbacks, across activity
            // re-creation on configuration change.
            fragment.setRetainInstance(true);
            fragment.setTitleResId(titleResId);
            fragment.setMessageResId(messageResId);
            fragment.setIconResId(iconResId);
            fragment.setButton1TextResId(button1TextResId);
            // Callbacks are assigned directly, since no setters exist for them.
            fragment.button1OnClick = button1OnClick;
            fragment.setButton2TextResId(button2TextResId);
            fragment.button2OnClick = button2OnClick;
            fragment.setCloseButtonVisibility(showCloseButton);
            return fragment;
        }
    }

    /**
     * Adapts a callback to a click listener and passes it the fragment rather than the clicked
     * view; the button and resource id given to the constructor are not stored.
     */
    final class ButtonClickListener implements View.OnClickListener {
        final Function1 action;
        final IntroFragment fragment;
        final Function1 secondAction;

        @Override
        public final void onClick(View clickedView) {
            this.action.invoke(this.fragment);
        }

        ButtonClickListener(Function1 action, Button button, IntroFragment fragment, int resId, Function1 secondAction) {
            this.action = action;
            this.fragment = fragment;
            this.secondAction = secondAction;
        }
    }
}
