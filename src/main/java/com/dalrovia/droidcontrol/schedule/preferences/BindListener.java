/*
 * Attaches group-address validation to the preference dialog's text field each time the dialog
 * binds it.
 */
package com.dalrovia.droidcontrol.schedule.preferences;

import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * <p>
 * Adds input validation.
 * </p>
 */
final class BindListener implements EditTextPreference.OnBindEditTextListener {
	/**
	 * Read by ValidationWatcher to get a Context for the error message.
	 */
	final KnxGroupAddressPreference preference;
	@Override
	public final void onBindEditText(EditText editText) {
		editText.addTextChangedListener(new ValidationWatcher(this, editText));
	}


	BindListener(KnxGroupAddressPreference preference) {
		this.preference = preference;
	}
}
