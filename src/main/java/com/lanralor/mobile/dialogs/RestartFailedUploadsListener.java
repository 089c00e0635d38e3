/*
 * On "Yes", broadcasts an action formed from the package name plus ".RESTART_ALL_FAILED"; for
 * example, package a.b gives "a.b.RESTART_ALL_FAILED".
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class RestartFailedUploadsListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    private final Activity activity;
    RestartFailedUploadsListener(DialogFactory dialogFactory, final Activity act) {
        this.dialogFactory = dialogFactory;
		this.activity = act;
	}
	public void onClick(DialogInterface dialog, int which) {
        // The intent carries no extras and no target component, so every receiver registered for
        // that action gets it.
        final Intent restart = new Intent( activity.getPackageName() + ".RESTART_ALL_FAILED");
		activity.getApplicationContext().sendBroadcast(restart);
	}
}
