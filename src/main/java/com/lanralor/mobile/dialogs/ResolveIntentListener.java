/*
 * On "Yes" in the retry-failed dialog, asks the HandlerRegistry singleton to build a work-order
 * intent from the stored service name and action, then starts it from the Activity.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanralor.mobile.HandlerRegistry;

class ResolveIntentListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    private final Activity activity;
    private final String serviceName;
    private final String serviceAction;

    ResolveIntentListener(DialogFactory dialogFactory, final Activity activity, final String serviceName, final String serviceAction) {
    	this.dialogFactory = dialogFactory;
		this.activity = activity;
		this.serviceName = serviceName;
		this.serviceAction = serviceAction;
	}
	public void onClick(DialogInterface dialog, int which) {
		// The application context is passed for building the intent, while the Activity itself
		// launches it.
		final Intent intent = HandlerRegistry.getInstance().createWorkOrderIntent(
				activity.getApplicationContext(), serviceName, serviceAction);
		// A null intent from the registry means nothing is launched, and the dialog simply closes.
		if (intent != null) {
			activity.startActivity(intent);
		}
	}
}
