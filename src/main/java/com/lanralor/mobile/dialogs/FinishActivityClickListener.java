/*
 * Finishes the activity it was given when the dialog button is clicked; which button was pressed
 * is ignored, and the owner field is not read here.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityClickListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	FinishActivityClickListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
