/*
 * Empties the input dialog's text field when the neutral button is pressed, so the user can type
 * again in the same dialog.
 */
package com.lanralor.mobile.fragment;

import android.view.View;
import android.widget.EditText;

class ClearTextClickListener implements View.OnClickListener {
	final DialogShowListener showListener;
	private final EditText textField;
	ClearTextClickListener(DialogShowListener showListener, EditText textField) {
		this.showListener = showListener;
		this.textField = textField;
	}
	@Override
	public void onClick(View v) {
		// Clears the field's existing Editable instead of replacing its text.
		textField.getText().clear();
	}
}
