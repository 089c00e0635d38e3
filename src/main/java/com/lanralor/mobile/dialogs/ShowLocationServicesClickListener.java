package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanralor.mobile.util.SdIdentity;

class ShowLocationServicesClickListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	ShowLocationServicesClickListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only writes the SdIdentity id through the application context; no settings screen is
		// opened.
		SdIdentity.writeSdId(activity.getApplicationContext());
	}
}
