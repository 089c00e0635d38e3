package com.lanralor.mobile;

import android.view.View;
import android.widget.Toast;

/**
 * A long press turns debugMode on for the rest of this activity's life, then opens the send
 * dialog.
 */
class SupportDebugToggleListener implements View.OnLongClickListener {

	final SupportActivity activity;
	
	SupportDebugToggleListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		activity.debugMode = true;
		Toast.makeText(activity.getApplicationContext(), "Support request will include server debugging.", Toast.LENGTH_SHORT).show();
		activity.showDialogFragment(6);
		
		// Returning true consumes the long press, so the ordinary click does not also fire.
		return true;
	}

}
