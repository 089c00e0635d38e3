/*
 * Click handler that branches on the activity's helpMode each time; outside help mode it calls
 * showTimeStatusDialog instead of passing a dialog id to showDialog.
 */
package com.lanralor.mobile;

import android.view.View;

class CameraGpsIconListener implements View.OnClickListener {

	final CameraActivity activity;

	CameraGpsIconListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// In help mode a tap explains control 1 instead of showing the time status dialog.
		if (activity.helpMode) {
			activity.showHelp(1);
		} else {
			activity.showTimeStatusDialog();
		}
	}

}
