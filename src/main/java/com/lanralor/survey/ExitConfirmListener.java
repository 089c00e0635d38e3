/*
 * Dialog button handler that, when clicked, saves the activity's answers and then finishes the
 * activity, in that order.
 */
package com.lanralor.survey;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	
	final SurveyActivity activity;
	
	ExitConfirmListener(SurveyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
			activity.saveAnswers();
			activity.finish();
	}


}
