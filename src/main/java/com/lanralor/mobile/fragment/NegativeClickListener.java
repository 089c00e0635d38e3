/*
 * Reports a click on the negative button of a MessageDialogFragment to its listener as onNegative,
 * carrying the request code fixed when the dialog was built.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment fragment;
	private final int requestCode;
	
	NegativeClickListener(MessageDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onNegative(requestCode);
	}

}
