/*
 * On click, stops the upload service, sets result code 2 and finishes the activity.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class StopUploadServiceClickListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	StopUploadServiceClickListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The action is the package name plus ".UPLOAD_SERVICE" (package a.b gives
		// a.b.UPLOAD_SERVICE), and setPackage limits resolution to this app.
		activity.stopService(
				new Intent(activity.getPackageName() + ".UPLOAD_SERVICE").setPackage(activity.getPackageName()));
		// This is set before finish so that the caller receives the code.
		activity.setResult(2);
		activity.finish();
	}
}
