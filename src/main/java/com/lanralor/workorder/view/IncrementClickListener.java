/*
 * Raises the address number in the activity's number field by one on each click, leaving the field
 * untouched when its text is empty.
 */
package com.lanralor.workorder.view;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

/*
 * Event listener for when the address number is incremented.
 */

class IncrementClickListener implements View.OnClickListener {

	final CreateWorkOrderActivity activity;
	
	IncrementClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		
		Editable addressNumString = activity.addressNumText.getText();
		if (!TextUtils.isEmpty(addressNumString.toString())) {
			int addressNum = Integer.valueOf(addressNumString.toString());
			// Stopping at Integer.MAX_VALUE keeps the addition from wrapping around to a negative
			// number; "41" simply becomes "42".
			if (addressNum == Integer.MAX_VALUE) {
				// no op
			} else {
				addressNum += 1;
				activity.addressNumText.setText(Integer.toString(addressNum));
			}
		}
		
	}
	
}
