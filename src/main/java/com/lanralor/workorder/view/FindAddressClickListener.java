/*
 * Button handler on the work order creation screen. Each click calls findAddress once, with no
 * debounce here, so every tap reaches the activity.
 */
package com.lanralor.workorder.view;

import android.view.View;

/*
 * Event listener that starts the address lookup.
 */

class FindAddressClickListener implements View.OnClickListener {
	
	/**
	 * Kept only to forward clicks, since the activity does the lookup itself.
	 */
	final CreateWorkOrderActivity activity;
	
	FindAddressClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		
		// Try to find an address
		activity.findAddress();
		
	}

}
