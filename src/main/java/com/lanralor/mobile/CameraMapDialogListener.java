/*
 * Opens the work order map whichever dialog button was pressed, because which is ignored. The
 * intent is built against the stored context but started through the camera activity.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanralor.mobile.view.WorkOrderMapActivity;

/**
 * Starts WorkOrderMapActivity from the stored context instead of going through showWorkOrderMap.
 */
class CameraMapDialogListener implements DialogInterface.OnClickListener {

	final CameraActivity activity;
	private final Context context;

	CameraMapDialogListener(final CameraActivity activity,
			final Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(context, WorkOrderMapActivity.class));
	}

}
