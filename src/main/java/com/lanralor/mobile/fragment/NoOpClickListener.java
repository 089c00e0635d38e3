/*
 * Empty click handler for an input dialog button. The alert dialog still dismisses itself when the
 * button is pressed.
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final InputDialogFragment fragment;
	NoOpClickListener(InputDialogFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
