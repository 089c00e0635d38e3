package com.lanralor.mobile;

import android.view.View;

/**
 * The retry button reloads the support screen through refresh().
 */
class SupportRetryListener implements View.OnClickListener {

	final SupportActivity activity;
	
	SupportRetryListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.refresh();
	}
}
