/*
 * Dialog button handler that wipes all stored work orders and service records, then refreshes the
 * list adapter so the emptied data is shown.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CursorAdapter;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrderProvider;

class ClearDataListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;
    private final CursorAdapter adapter;

    ClearDataListener(DialogFactory dialogFactory, Activity activity, CursorAdapter cursorAdapter) {
        this.owner = dialogFactory;
        this.activity = activity;
        this.adapter = cursorAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passing null selection and arguments deletes every row behind each content URI.
        this.activity.getContentResolver().delete(WorkOrderProvider.contentUri, null, null);
        this.activity.getContentResolver().delete(ServiceProvider.contentUri, null, null);
        // requery re-runs the adapter's current cursor query so the list reflects the deletions
        // without swapping cursors.
        this.adapter.getCursor().requery();
    }
}
