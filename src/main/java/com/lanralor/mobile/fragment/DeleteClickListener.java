/*
 * Forwards the upload edit dialog's Delete button to the listener's onNegative. It uses the
 * request code fixed when that dialog built its buttons, so the receiver knows which dialog
 * answered.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Delete button: reports the request code to onNegative.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {
	final UploadEditDialogFragment fragment;
	private final int requestCode;
	DeleteClickListener(UploadEditDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	@Override
   public void onClick(DialogInterface dialog, int which) {
		// The listener is read when the click happens, so it must be set on the fragment by then.
		fragment.listener.onNegative(requestCode);
	}
}
