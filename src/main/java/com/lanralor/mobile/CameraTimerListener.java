package com.lanralor.mobile;

import android.view.View;

/**
 * Turning the timer on only resets the count and opens the timer dialog; timerEnabled is not set here.
 * Turning it off cancels pending timer work and restores the capture controls.
 */
class CameraTimerListener implements View.OnClickListener {

	final CameraActivity activity;
	
	CameraTimerListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.timerEnabled) {
			activity.exposuresTaken = 0;
			
			activity.timerRunnable = new CountdownRunnable(activity);
			
			activity.showSupportDialog(CameraActivity.TIMER_DIALOG);
		} else {
			activity.timerEnabled = false;
			
			if (activity.countDownTimer != null) {
				activity.countDownTimer.cancel();
			}
			
			if (!activity.cameraManager.previewReady) {
				activity.initCameraOrientation();
			}
			activity.takePicButton.setEnabled(true);
			activity.handler.removeCallbacks(activity.timerRunnable);
			if (activity.wakeLock.isHeld()) {
				activity.wakeLock.release();
			}
			activity.timerIdle = true;
			
			// An alpha of 102 out of 255 is about 40 percent opacity, marking the timer off.
			activity.timerIcon.setAlpha(102);
			activity.timerCounterText.setVisibility(View.GONE);
			activity.timerTimeText.setVisibility(View.INVISIBLE);
		}

	}

}
