package com.lanralor.survey.questions;

import android.view.View;

class SpeechClickListener
	implements android.view.View.OnClickListener
{
	final TextPage textPage;

	/**
	 * Only reports the question as hidden to the navigator, which must not be null.
	 */
	public void onClick(View view)
	{
		textPage.listener.onQuestionHidden(textPage.question);
	}
	
	SpeechClickListener(TextPage textPage)
	{
		this.textPage = textPage;
	}
}
