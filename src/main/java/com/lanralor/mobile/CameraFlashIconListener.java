/*
 * Tap handler whose action depends on the activity's helpMode flag, read at every click, so
 * turning help mode on or off takes effect without registering the listener again.
 */
package com.lanralor.mobile;

import android.view.View;

class CameraFlashIconListener implements View.OnClickListener {

	final CameraActivity activity;
	
	CameraFlashIconListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// In help mode a tap explains control 4 instead of opening the flash mode dialog.
		if (activity.helpMode) {
			activity.showHelp(4);
		} else {
			activity.showDialog(CameraActivity.FLASH_MODE_DIALOG);
		}
	}

}
