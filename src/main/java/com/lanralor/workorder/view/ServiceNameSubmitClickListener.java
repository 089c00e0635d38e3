package com.lanralor.workorder.view;

import android.view.View;

/*
 * Event listener for when the plus button is pressed to add a service
 * with the input name.
 */

class ServiceNameSubmitClickListener implements View.OnClickListener {

	final CreateWorkOrderActivity activity;
	
	ServiceNameSubmitClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {

		// The raw field text, possibly empty, goes straight to addService with no trimming or
		// checks here.
		String serviceName = activity.serviceNameText.getText().toString();
		activity.addService(serviceName);		

	}

}
