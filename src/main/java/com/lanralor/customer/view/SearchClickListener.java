/*
 * Click handler for the search view that only reacts while the help hint is showing, by showing
 * help text 2.
 */
package com.lanralor.customer.view;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
	final WorkOrderActivity activity;

	SearchClickListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.helpHintShown)
			activity.showHelpText(2);
	}
}
