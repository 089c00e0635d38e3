package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

/**
 * Saves both positions, then reports the pair. For exposure "A" and interval "B" the text is
 * "A,B".
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
	final TimerDialogFragment fragment;
	private final int itemId;
	ConfirmClickListener(TimerDialogFragment fragment, int itemId) {
		this.fragment = fragment;
		this.itemId = itemId;
	}
	@Override
	public void onClick(DialogInterface i, int which) {
		if (fragment.preferences != null) {
			fragment.preferences.edit()
					.putInt("CAMERA_EXPOSURES", fragment.exposureIndex)
					.putInt("CAMERA_INTERVAL", fragment.intervalIndex)
					.commit();
		}
		// String.valueOf writes "null" for an exposure that is not set.
		String s = new StringBuilder(String.valueOf(fragment.selectedExposure))
				.append(",").append(fragment.selectedInterval).toString();
		fragment.listener.onTextEntered(itemId, s);
	}
}
