/*
 * Forwards the upload edit dialog's Retry button to the listener's onPositive. It uses the request
 * code fixed at construction, so the receiver knows which dialog answered.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Retry button: reports the request code to onPositive.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
	final UploadEditDialogFragment fragment;
	private final int requestCode;
	RetryClickListener(UploadEditDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	@Override
	public void onClick(final DialogInterface dialog, int which) {
		fragment.listener.onPositive(requestCode);
	}
}
