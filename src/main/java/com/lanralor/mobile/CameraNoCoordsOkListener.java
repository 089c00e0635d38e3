/*
 * Holds the camera activity it was built with but never touches it; onClick leaves all state
 * unchanged.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * The button does nothing beyond the dialog's own dismissal.
 */
class CameraNoCoordsOkListener implements DialogInterface.OnClickListener {

	final CameraActivity activity;

	CameraNoCoordsOkListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no-op
	}

}
