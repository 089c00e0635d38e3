/*
 * Dialog button handler that keeps the work-order activity but does nothing when clicked.
 */
package com.lanralor.customer.view;

import android.content.DialogInterface;

class RetryCancelListener implements DialogInterface.OnClickListener {
	final WorkOrderActivity activity;

	RetryCancelListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {}
}
