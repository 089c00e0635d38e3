package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment dialog;
	private final int buttonId;
	
	ItemClickListener(MessageDialogFragment context, int buttonId) {
		this.dialog = context;
		this.buttonId = buttonId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked list index; buttonId holds the dialog's request code.
		this.dialog.listener.onItemSelected(buttonId, which);
	}
}
