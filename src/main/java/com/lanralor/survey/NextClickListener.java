package com.lanralor.survey;

import android.view.View;

class NextClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	NextClickListener(SurveyActivity activity) {
		this.activity = activity;
	}	
	
	@Override
	public void onClick(View view) {

		// Toggles the activity's controls; it does not move to another question.
		activity.toggleControls();
	}
		
	
}
