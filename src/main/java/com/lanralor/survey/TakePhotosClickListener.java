/*
 * Survey screen click handler that forwards each click to SurveyActivity.takePhotos without
 * reading the clicked view.
 */
package com.lanralor.survey;

import android.view.View;

class TakePhotosClickListener implements View.OnClickListener {
	
	final SurveyActivity activity;
	
	TakePhotosClickListener(SurveyActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.takePhotos();
	}


}
