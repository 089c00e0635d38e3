package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Forwards the item id as a negative answer to the owning fragment's listener.
 */
class ItemDeleteListener implements DialogInterface.OnClickListener {
	final InputDialogFragment fragment;
	private final int itemId;
	ItemDeleteListener(InputDialogFragment fragment, int itemId) {
		this.fragment = fragment;
		this.itemId = itemId;
	}
	/**
	 * Reads the listener at click time, so the fragment's current listener is used.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.listener.onNegative(itemId);
	}
}
