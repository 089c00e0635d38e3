/*
 * Click handler for a view that hands each click to the activity's skipToNextEnabled method.
 */
package com.lanralor.survey;

import android.view.View;

class NextClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	NextClickListener(SurveyActivity activity) {
		this.activity = activity;
	}
			
	@Override
	public void onClick(View view) {
		activity.skipToNextEnabled();
	}
	
}
