/*
 * Reads the activity's helpMode on every tap; outside help mode it calls focus directly on the
 * activity's cameraManager field, without going through an activity method.
 */
package com.lanralor.mobile;

import android.view.View;

class CameraPreviewClickListener implements View.OnClickListener {

	final CameraActivity activity;
	
	CameraPreviewClickListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// In help mode a tap explains control 12; otherwise it triggers autofocus.
		if (activity.helpMode) {
			activity.showHelp(12);
		} else {
			activity.cameraManager.focus();
		}
	}

}
