package com.lanralor.survey.questions;

import android.view.View;

class ReviewSubmitListener implements android.view.View.OnClickListener
{
	final ReviewPage reviewPage;
	
	/**
	 * Submitting only calls the navigator's onSubmit(); nothing happens without a navigator.
	 */
	public void onClick(View view)
	{
		if(reviewPage.listener != null)
			reviewPage.listener.onSubmit();
	}
	
	ReviewSubmitListener(ReviewPage reviewPage)
	{
		this.reviewPage = reviewPage;
	}
}
