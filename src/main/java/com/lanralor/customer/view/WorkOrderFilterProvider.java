/*
 * Runs list filter queries: the filter text is used as a raw selection, limited to rows owned by
 * the activity's current user name, ordered by earliest due date and then by highest order number.
 */
package com.lanralor.customer.view;

import android.database.Cursor;

import com.lanralor.customer.model.WorkOrderProvider;

class WorkOrderFilterProvider implements android.widget.FilterQueryProvider {
	final WorkOrderActivity activity;

	WorkOrderFilterProvider(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public Cursor runQuery(CharSequence filter) {
		// Example: filter "status = 'Open'" becomes "status = 'Open' AND owningUser =?", and the
		// user name fills the placeholder.
		final String constraint = filter.toString() + " AND " + "owningUser" + " =?";
		final String[] args = {activity.userInfo.userName};
		return activity.contentResolver.query(WorkOrderProvider.contentUri, null, constraint, args, "dueDate ASC, workOrderNumber DESC");
	}
}
