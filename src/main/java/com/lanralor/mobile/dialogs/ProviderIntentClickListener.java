/*
 * Turns a pick in a cursor-backed choice dialog into a started activity. The chosen row becomes a
 * ServiceRecord, and the shared HandlerRegistry builds an intent from it and the work order. The
 * calling activity then starts that intent, or shows a long toast built from the owner's labels if
 * the intent is null.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.ActionHandler;
import com.lanralor.mobile.HandlerRegistry;

class ProviderIntentClickListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;
	
	private final Cursor cursor;
	private final Activity activity;
	private final WorkOrder workOrder;
	
	ProviderIntentClickListener(DialogFactory owner, Cursor spCursor, 
			Activity callingActivity, WorkOrder workOrder) {
		this.owner = owner;
		this.cursor = spCursor;
		this.activity = callingActivity;
		this.workOrder = workOrder;
	}

	@Override
	public void onClick(DialogInterface dialog, int choiceIndex) {
		
		// The choice index is used as the cursor row, so the dialog's items must come in cursor
		// order; picking the third item reads row 2.
		this.cursor.moveToPosition(choiceIndex);
		// fromCursor reads whichever row the cursor is on, which is why the move comes first.
		ServiceRecord selected = ServiceProvider.fromCursor(this.cursor);
		
		// get the intent for 'handling' this provider
		final ActionHandler registry = HandlerRegistry.getInstance();
		final Context ctx = activity.getApplicationContext();
		Intent handlerIntent = registry.createSurveyIntent(ctx, workOrder, selected);
		if (null != handlerIntent) {
			activity.startActivity(handlerIntent);
		} else {
			Toast.makeText(activity, "Could not retrieve the " + 
					owner.surveyLabel + " for the selected " + owner.serviceLabel, 
					Toast.LENGTH_LONG).show();
		}
		
		// This runs on both paths. The dialog is shown unmanaged, so it is dismissed rather than
		// removed by id.
		dialog.dismiss();
		
	}

}
