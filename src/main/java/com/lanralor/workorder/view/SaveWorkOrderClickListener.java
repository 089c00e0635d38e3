/*
 * On click, saves the work order under the ID typed in the activity and stores the result as the
 * activity's loaded work order.
 */
package com.lanralor.workorder.view;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

/*
 * Event listener for when the save work order button is pressed.
 */

class SaveWorkOrderClickListener implements View.OnClickListener {
	
	final CreateWorkOrderActivity activity;
	
	SaveWorkOrderClickListener(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.loadedWorkOrder = 
			activity.saveWorkOrder(activity.workOrderIdText.getText().toString());
		// A null result keeps the activity open and shows a long toast asking for all fields and
		// at least one service; any other result closes the activity through finish.
		if (activity.loadedWorkOrder == null) {
			Log.d("LanralorCreateWOActivity","Could not start camera: null work order");
			Toast.makeText(v.getContext(), 
					"Please complete all fields and add at least one "+activity.serviceLabel+".",
					Toast.LENGTH_LONG).show();
		}
		else {
			activity.finish();
		}
		
	}

}
