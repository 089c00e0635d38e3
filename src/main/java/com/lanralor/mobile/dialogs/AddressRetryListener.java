/*
 * Dialog button handler that holds the DialogFactory that created it and the WorkOrder the dialog
 * was built for. A click turns the order's integer id into decimal text, for example 42 into "42",
 * and appends it as a path segment to WorkOrderProvider.contentUri.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;
import android.net.Uri;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;

class AddressRetryListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final WorkOrder workOrder;

    AddressRetryListener(DialogFactory dialogFactory, WorkOrder workOrder) {
        this.owner = dialogFactory;
        this.workOrder = workOrder;
    }

    /**
     * Uses the work order captured when the dialog was built. A null work order makes the click do
     * nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (workOrder != null)
            Uri.withAppendedPath(WorkOrderProvider.contentUri, Integer.toString(workOrder.id));
    }
}
