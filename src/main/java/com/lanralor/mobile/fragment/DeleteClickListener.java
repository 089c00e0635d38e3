package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Delete button: reports the item id to onNegative.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {
	final UploadEditDialogFragment fragment;
	private final int itemId;
	DeleteClickListener(UploadEditDialogFragment fragment, int itemId) {
		this.fragment = fragment;
		this.itemId = itemId;
	}
	@Override
   public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onNegative(itemId);
	}
}
