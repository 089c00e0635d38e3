/*
 * Dialog button handler that re-runs the work order list's cursor query so the list shows current
 * data.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;
import android.widget.ListView;

import com.lanralor.customer.view.WorkOrderCursorAdapter;

class RefreshListListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final ListView listView;

    RefreshListListener(DialogFactory dialogFactory, ListView listView) {
        this.owner = dialogFactory;
        this.listView = listView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null list makes the click a no-op, and a non-null list must use a
        // WorkOrderCursorAdapter or the cast throws.
        if (listView != null)
            ((WorkOrderCursorAdapter) listView.getAdapter()).getCursor().requery();
    }
}
