/*
 * Applies the row picked in an option list dialog by passing the row index straight to
 * selectOption as the button's new position, so rows must follow that button's option order.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

import com.lanralor.mobile.view.OptionButton;

class CameraOptionDialogListener implements DialogInterface.OnClickListener {

	final CameraOptionClickListener parent;
	private final OptionButton button;

	CameraOptionDialogListener(final CameraOptionClickListener parent, final OptionButton button) {
		this.parent = parent;
		this.button = button;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.selectOption(button, which);
	}
	
}
