/*
 * Touch handler that passes every motion event to the activity's gesture detector and returns
 * whether the detector consumed it.
 */
package com.lanralor.survey;

import android.view.MotionEvent;
import android.view.View;

class SurveyTouchListener implements View.OnTouchListener {
	
	final SurveyActivity activity;
	
	SurveyTouchListener(SurveyActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		return activity.gestureDetector.onTouchEvent(event);
	}	
	

}
