package com.lanralor.survey;

import android.view.View;

class ClearClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	ClearClickListener(SurveyActivity activity) {
		this.activity = activity;
	}		
	
	@Override
	public void onClick(View view) {
		// Calls reviewPhotos on the activity; nothing is cleared here.
		activity.reviewPhotos();
	}
	
}
