/*
 * Reacts to a broadcast carrying a boolean "state" extra: the camera activity re-evaluates its
 * auto-time flag, the flag is forced false when state is true or absent, and location status is
 * then checked again.
 */
package com.lanralor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class CameraAirplaneModeReceiver extends BroadcastReceiver {

	final CameraActivity activity;
	
	CameraAirplaneModeReceiver(final CameraActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Auto time and auto time zone are re-read; airplane mode on (or a missing state key)
		// turns autoTimeEnabled off.
		activity.checkAutoTime();
		// With state false, the value set by checkAutoTime stands, because the AND can only clear
		// the flag and never set it.
		activity.autoTimeEnabled = activity.autoTimeEnabled && !extras.getBoolean("state", true);

		// Called last, once autoTimeEnabled has its final value for this broadcast.
		activity.checkLocationStatus();
	}

}
