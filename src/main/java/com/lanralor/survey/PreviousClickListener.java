/*
 * Click handler for a view that hands each click to the activity's skipToPreviousEnabled method.
 */
package com.lanralor.survey;

import android.view.View;

class PreviousClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	PreviousClickListener(SurveyActivity activity) {
		this.activity = activity;
	}	
	
	@Override
	public void onClick(View view) {
		activity.skipToPreviousEnabled();
	}
	
}
