/*
 * Lowers the address number in the activity's number field by one on each click, ignoring empty
 * text and never going below 1.
 */
package com.lanralor.workorder.view;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

/*
 * Event listener for when the address number is decremented.
 */

class DecrementClickListener implements View.OnClickListener {
	
	final CreateWorkOrderActivity activity;
	
	DecrementClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		
		Editable addressNumString = activity.addressNumText.getText();
		if (!TextUtils.isEmpty(addressNumString.toString())) {
			int addressNum = Integer.valueOf(addressNumString.toString());
			// This keeps a floor of 1: text "2" becomes "1", while "1" or anything lower is left
			// unchanged.
			if (addressNum > 1 ) {
				addressNum -= 1;
				activity.addressNumText.setText(Integer.toString(addressNum));
			} else {
				// no op
			}
		}
		
	}

}
