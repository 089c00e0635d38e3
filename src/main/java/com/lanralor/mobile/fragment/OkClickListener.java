/*
 * Forwards the upload edit dialog's neutral OK button to the listener's onNeutral. It passes the
 * request code given when the buttons were built, so the receiver can tell which dialog answered.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * OK button: reports the request code to onNeutral.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	final UploadEditDialogFragment fragment;
	private final int requestCode;
	OkClickListener(UploadEditDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onNeutral(requestCode);
	}
}
