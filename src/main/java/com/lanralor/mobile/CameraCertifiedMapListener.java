/*
 * Keeps the camera activity given at construction and calls its showWorkOrderMap, reading neither
 * the dialog nor the button index.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Any button of this dialog opens the work order map.
 */
class CameraCertifiedMapListener implements DialogInterface.OnClickListener {

	final CameraActivity activity;

	CameraCertifiedMapListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showWorkOrderMap();
	}

}
