/*
 * Stores the field's text, clipped to question.maxLength, when the keyboard's editor action fires;
 * an empty field clears the answer.
 */
package com.lanralor.survey.questions;

import android.view.KeyEvent;
import android.widget.TextView;

class TextEditorActionListener
	implements android.widget.TextView.OnEditorActionListener
{
	final TextPage textPage;

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		String value = v.getEditableText().toString();
		if(textPage.question.maxLength > 0 && value.length() > textPage.question.maxLength)
			value = value.substring(0, textPage.question.maxLength);
		textPage.question.clearSelected();
		if(value.length() > 0)
		{
			textPage.question.addSelected(value);
		}
		textPage.refreshState();
		// Returning false leaves the event unconsumed, so the default editor action still runs.
		return false;
	}
	
	TextEditorActionListener(TextPage textPage)
	{
		this.textPage = textPage;
	}
}
