/*
 * Dialog button handler that passes its work order, activity and list to the owning factory's
 * deleteWorkOrder, which does the actual deletion.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.lanralor.customer.model.WorkOrder;

class RemoveItemListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final WorkOrder workOrder;
    private final Activity activity;
    private final ListView listView;

    RemoveItemListener(DialogFactory dialogFactory, WorkOrder workOrder, Activity activity, ListView listView) {
        this.owner = dialogFactory;
        this.workOrder = workOrder;
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // All three values are captured when the listener is built, so the click acts on that same
        // work order and list.
        this.owner.deleteWorkOrder(this.workOrder, this.activity, this.listView);
    }
}
