/*
 * Dialog button handler that deletes one work order through the content provider and, when a list
 * is given, refreshes it so the removed row disappears.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.WorkOrderCursorAdapter;

class DeleteWorkOrderListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final WorkOrder workOrder;
    private final Activity activity;
    private final ListView listView;

    DeleteWorkOrderListener(DialogFactory dialogFactory, WorkOrder workOrder, Activity activity, ListView listView) {
        this.owner = dialogFactory;
        this.workOrder = workOrder;
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null work order makes the click do nothing, leaving both the data and the list
        // untouched.
        if (workOrder != null) {
            // The row URI is the provider's base URI with the work order id appended as a path
            // segment, so id 42 gives the base URI followed by /42.
            Uri thisUri = Uri.withAppendedPath(WorkOrderProvider.contentUri, Integer.toString(workOrder.id));
            activity.getContentResolver().delete(thisUri, null, null);
            // The list is optional; when present, its adapter must be a WorkOrderCursorAdapter or
            // the cast throws.
            if (listView != null)
                ((WorkOrderCursorAdapter) listView.getAdapter()).getCursor().requery();
        }
    }
}
