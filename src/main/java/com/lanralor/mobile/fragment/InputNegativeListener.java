/*
 * Negative-button handler for InputDialogFragment. Each instance carries the request code it was
 * built with, so one fragment listener can tell answers from several input dialogs apart; a null
 * listener at click time throws NullPointerException.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Forwards the request code as a negative answer to the owning fragment's listener.
 */
class InputNegativeListener implements DialogInterface.OnClickListener {
	final InputDialogFragment fragment;
	private final int requestCode;
	InputNegativeListener(InputDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	/**
	 * Reads the listener at click time, so the fragment's current listener is used.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onNegative(requestCode);
	}
}
