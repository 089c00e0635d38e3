/*
 * Sends the dialog's typed text to the listener when the positive button is clicked, tagged with
 * the dialog's request code; the EditText is read at click time, not when the listener is built.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

class InputOkListener implements DialogInterface.OnClickListener {
	final InputDialogFragment fragment;
	private final int requestCode;
	private final EditText inputEdit;
	
	InputOkListener(InputDialogFragment fragment, int requestCode, EditText input) {
		this.fragment = fragment;
		this.requestCode = requestCode;
		this.inputEdit = input;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onTextEntered(requestCode, inputEdit.getText().toString());
	}

}
