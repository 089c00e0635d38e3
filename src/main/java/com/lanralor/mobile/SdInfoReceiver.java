/*
 * Broadcast receiver bound to one camera activity. Any broadcast it receives writes a log row
 * through that activity's content resolver and then finishes the activity, and the intent's
 * contents are never read.
 */
package com.lanralor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanralor.mobile.util.DbLogger;

/**
 * Registered for MEDIA_UNMOUNTED only: photos are saved on the SD card, so the camera logs the
 * unmount and closes.
 */
class SdInfoReceiver extends BroadcastReceiver {
	final CameraActivity activity;

	SdInfoReceiver(CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DbLogger.addLog(activity.getContentResolver(), "SD Card Unmounted, closing camera.");
		activity.finish();
	}
}
