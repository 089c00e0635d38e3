/*
 * Stores a text answer after every edit, clipped to question.maxLength but not trimmed; an emptied
 * field clears the answer, so refreshState turns the title red. Only the stored value is clipped;
 * the field keeps the text as typed.
 */
package com.lanralor.survey.questions;

import android.text.Editable;

class TextChangeWatcher
	implements android.text.TextWatcher
{
	final TextPage textPage;

	/**
	 * Runs after every edit. With maxLength 5, "abcdefg" is stored as "abcde"; 0 or below means
	 * no limit.
	 */
	public void afterTextChanged(Editable s)
	{
		String value = s.toString();
		if(textPage.question.maxLength > 0 && value.length() > textPage.question.maxLength)
			value = value.substring(0, textPage.question.maxLength);
		textPage.question.clearSelected();
		if(value.length() > 0)
		{
			textPage.question.addSelected(value);
		}
		textPage.refreshState();
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	TextChangeWatcher(TextPage textPage)
	{
		this.textPage = textPage;
	}
}
