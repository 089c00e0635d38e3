/*
 * Keeps only the activity reference; every click calls startSpeechInput, with no help-mode check.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * A tap starts speech input through the activity.
 */
class CameraSpeechInputListener implements View.OnClickListener {

	final CameraActivity activity;
	
	CameraSpeechInputListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startSpeechInput();
	}

}
