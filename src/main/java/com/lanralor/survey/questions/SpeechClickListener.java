package com.lanralor.survey.questions;

import android.view.View;

class SpeechClickListener
	implements android.view.View.OnClickListener
{
	final TextPage textPage;

	/**
	 * Only asks the navigator for speech input, so the navigator must not be null.
	 */
	public void onClick(View view)
	{
		textPage.listener.onSpeechRequested(textPage.question);
	}
	
	SpeechClickListener(TextPage textPage)
	{
		this.textPage = textPage;
	}
}
