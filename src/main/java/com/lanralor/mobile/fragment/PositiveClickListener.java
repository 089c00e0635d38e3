/*
 * Reports a click on the positive button to the fragment's listener as onPositive;
 * MessageDialogFragment attaches it only when the YES text is non-null.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment fragment;
	private final int requestCode;
	
	PositiveClickListener(MessageDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onPositive(requestCode);
	}

}
