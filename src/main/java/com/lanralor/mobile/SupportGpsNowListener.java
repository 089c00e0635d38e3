/*
 * Click handler on the support screen. The activity is used only to reach its application context,
 * which goes to GpsTrackingManager.getInstance before trackNow is called.
 */
package com.lanralor.mobile;

import android.view.View;

import com.lanralor.mobile.service.GpsTrackingManager;

/**
 * A click requests an immediate tracking update from the shared GpsTrackingManager.
 */
class SupportGpsNowListener implements View.OnClickListener {

	final SupportActivity activity;
	
	SupportGpsNowListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		GpsTrackingManager.getInstance(activity.getApplicationContext()).trackNow();
	}
}
