/*
 * Handles the timer dialog's negative button with an empty click handler. The alert dialog still
 * dismisses itself after the button is pressed.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final TimerDialogFragment fragment;
	CancelClickListener(TimerDialogFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
