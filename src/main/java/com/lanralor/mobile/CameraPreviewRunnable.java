/*
 * Posted work that, only while the surface is still not ready, reveals the restart button and
 * retries starting the preview.
 */
package com.lanralor.mobile;

import android.view.View;

class CameraPreviewRunnable implements Runnable {

	final CameraActivity activity;
	
	CameraPreviewRunnable(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.surfaceReady) {
			activity.restartButton.setVisibility(View.VISIBLE);
			activity.initPreview();
		}
	}

}
