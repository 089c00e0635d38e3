package com.lanralor.survey.questions;

import android.view.View;

class FinishClickListener
	implements android.view.View.OnClickListener
{
	final FinishPage finishPage;

	/**
	 * Finishing only calls the navigator's onSubmit(); nothing happens without a navigator.
	 */
	public void onClick(View view)
	{
		if(finishPage.listener != null)
			finishPage.listener.onSubmit();
	}
	
	FinishClickListener(FinishPage finishPage)
	{
		this.finishPage = finishPage;
	}
}
