/*
 * Handles taps on list rows: while the help hint is on it shows help text 9 instead, otherwise it
 * sets skipAutoOpen and passes the row to the activity.
 */
package com.lanralor.customer.view;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final WorkOrderActivity activity;

	ItemClickListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long rowId) {
		if (activity.helpHintShown)
			activity.showHelpText(9);
		else {
			activity.skipAutoOpen = true;
			activity.onWorkOrderItemSelected(adapterView, position, rowId);
		}
	}
}
