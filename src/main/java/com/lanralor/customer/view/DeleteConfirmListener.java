/*
 * On a dialog button press, deletes every row from the work-order and service content providers,
 * then reloads the activity's list with a fresh work-order query so it shows the emptied data.
 */
package com.lanralor.customer.view;

import android.content.DialogInterface;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrderProvider;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final WorkOrderActivity activity;

	DeleteConfirmListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		activity.getContentResolver().delete(WorkOrderProvider.contentUri, null, null);
		activity.getContentResolver().delete(ServiceProvider.contentUri, null, null);

		final WorkOrderCursorAdapter adapter = (WorkOrderCursorAdapter)activity.workOrderList.getAdapter();
		// changeCursor closes the old cursor, so the list must be given a new query rather than
		// reusing it.
		adapter.changeCursor(activity.queryWorkOrders());
	}
}
