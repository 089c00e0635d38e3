/*
 * Click handler for a dialog button that keeps a reference to the work-order activity but takes no
 * action when pressed.
 */
package com.lanralor.customer.view;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
	final WorkOrderActivity activity;

	DeleteCancelListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {}
}
