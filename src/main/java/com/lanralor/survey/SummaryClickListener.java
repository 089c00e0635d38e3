package com.lanralor.survey;

import android.view.View;

class SummaryClickListener implements View.OnClickListener {
	
	final SurveyActivity activity;
	
	SummaryClickListener(SurveyActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Delegates straight to takePhotos on the activity.
		activity.takePhotos();
	}


}
