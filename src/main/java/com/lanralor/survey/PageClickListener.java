package com.lanralor.survey;

import android.view.View;

class PageClickListener implements View.OnClickListener {

	final SurveyActivity activity;
	
	PageClickListener(SurveyActivity activity) {
		this.activity = activity;
	}
			
	@Override
	public void onClick(View view) {
		// Same action as a leftward fling in SwipeGestureListener.
		activity.skipToNextRequired();
	}
	
}
