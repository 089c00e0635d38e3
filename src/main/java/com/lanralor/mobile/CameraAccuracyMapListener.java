/*
 * Keeps the camera activity given at construction and calls its showWorkOrderMap on a click,
 * reading neither the dialog nor the button index.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Any button of this dialog opens the work order map.
 */
class CameraAccuracyMapListener implements DialogInterface.OnClickListener {
	final CameraActivity activity;

	CameraAccuracyMapListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showWorkOrderMap();
	}
}
