package com.lanralor.mobile;

import android.content.DialogInterface;

import com.lanralor.mobile.view.OptionButton;

/**
 * which is the index tapped in the button's label list and is used directly as the option index.
 */
class CameraOptionDialogListener implements DialogInterface.OnClickListener {

	final CameraOptionClickListener parent;
	private final OptionButton itemView;

	CameraOptionDialogListener(final CameraOptionClickListener parent, final OptionButton itemView) {
		this.parent = parent;
		this.itemView = itemView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.selectOption(itemView, which);
	}
	
}
