/*
 * Holds only the CreateWorkOrderActivity. How a service row is laid out and detached is left
 * entirely to removeServiceView.
 */
package com.lanralor.workorder.view;

import android.view.View;

// Always remove this view once it is clicked:
class RemoveServiceClickListener implements View.OnClickListener {
	
	final CreateWorkOrderActivity activity;
	
	RemoveServiceClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Acts on the clicked view itself, so one listener can serve every service row.
	 */
	@Override
	public void onClick(View v) {		
		
		// Remove the clicked view
		activity.removeServiceView(v);		
		
	}
	
}
