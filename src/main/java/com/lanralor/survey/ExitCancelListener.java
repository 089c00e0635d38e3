/*
 * Dialog button handler that keeps a reference to the survey activity but takes no action when
 * clicked.
 */
package com.lanralor.survey;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
	
	final SurveyActivity activity;
	
	ExitCancelListener(SurveyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
			
	}

}
