/*
 * Counts down once and then starts UploadService's server check; ticks are ignored, so only the
 * finish matters.
 */
package com.lanralor.mobile.service;

import android.os.CountDownTimer;

class RetryTimer extends CountDownTimer {

	final UploadService service;
	RetryTimer(UploadService service, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.service = service;
	}

	@Override
	public void onFinish() {
		service.startServerCheck();
	}

	@Override
	public void onTick(long millisUntilFinished) {}
	
}
