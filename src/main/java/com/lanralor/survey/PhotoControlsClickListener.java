/*
 * Click handler for the survey screen that asks SurveyActivity to toggle its photo controls; it
 * ignores which view was clicked.
 */
package com.lanralor.survey;

import android.view.View;

class PhotoControlsClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	PhotoControlsClickListener(SurveyActivity activity) {
		this.activity = activity;
	}	
	
	@Override
	public void onClick(View view) {

		activity.togglePhotoControls();
	}
		
	
}
