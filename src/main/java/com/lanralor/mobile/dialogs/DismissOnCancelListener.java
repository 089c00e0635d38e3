/*
 * Cancel handler for dialogs built by DialogFactory. When a cancelable dialog is cancelled, for
 * example by the back key, this handler dismisses the dialog it is given.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	DismissOnCancelListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The dialog is shown unmanaged, so it is dismissed rather than removed by id.
		dialog.dismiss();
	}
}
