/*
 * Holds the camera activity it was built with but never touches it, so onClick leaves all of the
 * activity's state unchanged.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * The button does nothing beyond the dialog's own dismissal.
 */
class CameraOutOfRangeOkListener implements DialogInterface.OnClickListener {

	final CameraActivity activity;
	
	CameraOutOfRangeOkListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no-op
	}

}
