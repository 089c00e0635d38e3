/*
 * Saves the timer dialog's chosen spinner positions and then reports the chosen exposure and
 * interval values under the request code as one comma-joined string. For example, exposure "2" and
 * interval "30" become "2,30".
 */
package com.lanralor.mobile.fragment;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final TimerDialogFragment fragment;
	private final int requestCode;
	ConfirmClickListener(TimerDialogFragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (fragment.preferences != null) {
			// commit writes synchronously, so the positions are stored before the listener runs.
			// When no preferences were given, saving is skipped but the values are still reported.
			fragment.preferences.edit()
					.putInt("CAMERA_EXPOSURES", fragment.exposureIndex)
					.putInt("CAMERA_INTERVAL", fragment.intervalIndex)
					.commit();
		}
		// An exposure that is not set is written as "null".
		fragment.listener.onTextEntered(requestCode, fragment.selectedExposure + "," + fragment.selectedInterval);
	}
}
