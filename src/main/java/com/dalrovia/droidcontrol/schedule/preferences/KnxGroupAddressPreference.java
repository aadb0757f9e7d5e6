/*
 * An EditTextPreference whose dialog field is checked as a KNX group address while the user types.
 * Every one of the four constructors registers a BindListener after calling super(), so no
 * inflation path leaves the field unvalidated. This holds for XML inflation with or without style
 * arguments and for creation in code.
 */
package com.dalrovia.droidcontrol.schedule.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * <p>
 * A preference for a KNX group address.
 * </p>
 */
public final class KnxGroupAddressPreference extends EditTextPreference {
	private final EditTextPreference.OnBindEditTextListener bindListener;
	public KnxGroupAddressPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		// Passing this lets the watcher later read the preference's Context for the localized
		// error text.
		this.bindListener = new BindListener(this);
		setOnBindEditTextListener(this.bindListener);
	}

	public KnxGroupAddressPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.bindListener = new BindListener(this);
		setOnBindEditTextListener(this.bindListener);
	}

	public KnxGroupAddressPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.bindListener = new BindListener(this);
		setOnBindEditTextListener(this.bindListener);
	}

	public KnxGroupAddressPreference(Context context) {
		super(context);
		this.bindListener = new BindListener(this);
		setOnBindEditTextListener(this.bindListener);
	}
}
