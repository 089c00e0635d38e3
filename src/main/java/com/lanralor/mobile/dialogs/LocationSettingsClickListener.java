/*
 * Opens the system location-source settings screen from the given activity when clicked. The
 * activity is not finished, so it stays beneath the settings screen.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	LocationSettingsClickListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
