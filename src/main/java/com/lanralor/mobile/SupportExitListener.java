/*
 * Exit button that stops the app's upload service, reports RESULT_FIRST_USER to the caller, sends
 * the user to the home screen and finishes the activity.
 */
package com.lanralor.mobile;

import android.content.Intent;
import android.view.View;

class SupportExitListener implements View.OnClickListener {

	final SupportActivity activity;
	
	SupportExitListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// stop upload service
		Intent intent = new Intent(activity.getPackageName() + ".UPLOAD_SERVICE");
		// Limiting the intent to this package makes stopService target only this app's service.
		intent.setPackage(activity.getPackageName());
		activity.stopService(intent);	

		activity.setResult(SupportActivity.RESULT_FIRST_USER);
		
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(intent);
		activity.finish();
	}
}
