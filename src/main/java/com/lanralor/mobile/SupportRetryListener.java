package com.lanralor.mobile;

import android.view.View;

/**
 * The retry button (clearSurveysBtn) clears the stored surveys through clearSurveys().
 */
class SupportRetryListener implements View.OnClickListener {

	final SupportActivity activity;
	
	SupportRetryListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.clearSurveys();
	}
}
