/*
 * Gesture callbacks that turn fast horizontal flings into survey navigation: a leftward fling
 * calls skipToNextEnabled and a rightward fling calls skipToPreviousEnabled.
 */
package com.lanralor.survey;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	final SurveyActivity activity;
	
	public SwipeGestureListener(SurveyActivity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector reports a fling only if the down event was claimed, so this returns
		// true.
		return true;
	}

	// initial event, end motion, number of pixels per second
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		// A fling needs more than 200 pixels per second. For example, -350 moves forward, while
		// 150 does nothing.
		if (velocityX < -200){
			activity.skipToNextEnabled();
			result = true;
		} else if (velocityX > 200) {
			activity.skipToPreviousEnabled();
		} 
		return result;
	}
}
