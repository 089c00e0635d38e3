/*
 * Dialog button handler that regenerates the SD identity on every click. The activity is kept only
 * to reach its application context, and the owning DialogFactory is stored alongside it.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanralor.mobile.util.SdIdentity;

class ResetSdIdentityListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	ResetSdIdentityListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Writes a new SdIdentity id through the application context.
		SdIdentity.writeSdId(activity.getApplicationContext());
	}
}
