/*
 * Click handler on the support screen that delegates to SupportActivity.clearSurveys and ignores
 * which view was clicked; all the clearing logic lives in the activity.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * The clear surveys button (clearSurveysBtn) clears the stored surveys through clearSurveys().
 */
class SupportClearSurveysListener implements View.OnClickListener {

	final SupportActivity activity;
	
	SupportClearSurveysListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.clearSurveys();
	}
}
