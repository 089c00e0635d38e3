/*
 * Click handler on the work order creation screen. Each press calls fillTimestampId again, and the
 * clicked view is never read.
 */
package com.lanralor.workorder.view;

import android.view.View;

/**
 * Button handler that only asks the activity to fill the timestamp id.
 */
class GenerateIdClickListener implements View.OnClickListener {
	
	final CreateWorkOrderActivity activity;
	
	GenerateIdClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		
		activity.fillTimestampId();
		
	}

}
