/*
 * On click, sends a system broadcast whose action is the app's package name plus
 * ".RESTART_ALL_FAILED", then zeroes the activity's failed-upload counter.
 */
package com.lanralor.customer.view;

import android.content.DialogInterface;
import android.content.Intent;

class RetryConfirmListener implements DialogInterface.OnClickListener {
	final WorkOrderActivity activity;

	RetryConfirmListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		Intent restartIntent = new Intent(activity.getPackageName() + ".RESTART_ALL_FAILED");
		activity.getApplicationContext().sendBroadcast(restartIntent);
		activity.failedUploadCount = 0;
	}
}
