/*
 * Forwards a tap on a list dialog's row to the listener as onItemSelected, with the request code
 * captured when MessageDialogFragment built the list.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment fragment;
	private final int requestCode;
	
	ItemClickListener(MessageDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked list index.
		fragment.listener.onItemSelected(requestCode, which);
	}
}
