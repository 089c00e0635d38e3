package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment dialog;
	private final int buttonId;
	
	PositiveClickListener(MessageDialogFragment context, int buttonId) {
		this.dialog = context;
		this.buttonId = buttonId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// buttonId holds the request code given to the factory, not a button constant.
		this.dialog.listener.onPositive(buttonId);
	}

}
