/*
 * Click handler for the survey screen that forwards every click to SurveyActivity.reviewPhotos
 * without reading the clicked view.
 */
package com.lanralor.survey;

import android.view.View;

class ReviewPhotosClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	ReviewPhotosClickListener(SurveyActivity activity) {
		this.activity = activity;
	}		
	
	@Override
	public void onClick(View view) {
		activity.reviewPhotos();
	}
	
}
