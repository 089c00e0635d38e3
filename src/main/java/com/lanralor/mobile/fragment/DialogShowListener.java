/*
 * After the input dialog appears, replaces the neutral button's click handling with a handler that
 * clears the text field.
 */
package com.lanralor.mobile.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class DialogShowListener implements DialogInterface.OnShowListener {
	final InputDialogFragment fragment;
	private final AlertDialog dialog;
	private final EditText textField;
	DialogShowListener(InputDialogFragment fragment, AlertDialog dialog, EditText textField) {
		super();
		this.fragment = fragment;
		this.dialog = dialog;
		this.textField = textField;
	}
	@Override
	public void onShow(DialogInterface shownDialog) {
		// Alert dialog buttons exist only once the dialog is shown, so this can't be done while
		// building it. A listener set directly on the button replaces the dialog's own handler, so
		// the dialog stays open.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClearTextClickListener(this, textField));
	}
}
