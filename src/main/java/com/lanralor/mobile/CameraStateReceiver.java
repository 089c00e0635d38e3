package com.lanralor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class CameraStateReceiver extends BroadcastReceiver {

	final CameraActivity activity;
	
	CameraStateReceiver(final CameraActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// The flag is inverted: state false turns autoTimeEnabled on, and a missing key counts as
		// true.
		activity.autoTimeEnabled = !extras.getBoolean("state", true);

		activity.checkLocationStatus();
	}

}
