package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * OK button: reports the item id to onNeutral.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	final UploadEditDialogFragment fragment;
	private final int itemId;
	OkClickListener(UploadEditDialogFragment fragment, int itemId) {
		this.fragment = fragment;
		this.itemId = itemId;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onNeutral(itemId);
	}
}
