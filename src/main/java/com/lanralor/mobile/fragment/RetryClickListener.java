package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Retry button: reports the item id to onPositive.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
	final UploadEditDialogFragment fragment;
	private final int itemId;
	RetryClickListener(UploadEditDialogFragment fragment, int itemId) {
		this.fragment = fragment;
		this.itemId = itemId;
	}
	@Override
	public void onClick(final DialogInterface i, int which) {
		fragment.listener.onPositive(itemId);
	}
}
