package com.dalrovia.droidcontrol.schedule.preferences;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dalrovia.aycontrol.scheduler.R;

import knx.protocol.GroupAddress;

import java.util.Arrays;

/**
 * Treats any exception from GroupAddress.parse as an invalid address. It then shows the
 * formatted error on the field and disables the dialog's positive button (android.R.id.button1)
 * until the text parses.
 */
public final class ValidationWatcher implements TextWatcher {
	final BindListener bindListener;
	final EditText editText;
	@Override
	public void afterTextChanged(Editable editable) {
		String groupAddressString = editable.toString();
		String error = null;
		try {
			GroupAddress.parse(groupAddressString);
		} catch (Exception e) {
			String template = this.bindListener.preference.getContext().getString(R.string.error_invalid_knx_group_address);
			error = String.format(template, Arrays.copyOf(new Object[]{groupAddressString}, 1));
		}
		EditText editText = this.editText;
		// A null error clears any earlier error message.
		editText.setError(error);
		EditText editText2 = this.editText;
		View button = editText2.getRootView().findViewById(android.R.id.button1);
		button.setEnabled(error == null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	ValidationWatcher(BindListener bindListener, EditText editText) {
		this.bindListener = bindListener;
		this.editText = editText;
	}
}
