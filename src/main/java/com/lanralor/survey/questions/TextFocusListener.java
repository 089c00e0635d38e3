/*
 * Stores the field's trimmed text, clipped to question.maxLength, both when the field gains focus
 * and when it loses it. Trimming comes before clipping, so "  abc" with maxLength 2 stores "ab".
 */
package com.lanralor.survey.questions;

import android.view.View;
import android.widget.EditText;

class TextFocusListener
	implements android.view.View.OnFocusChangeListener
{
	final TextPage textPage;

	public void onFocusChange(View v, boolean hasFocus)
	{
		String value = ((EditText)v).getEditableText().toString().trim();
		if(textPage.question.maxLength > 0 && value.length() > textPage.question.maxLength)
			value = value.substring(0, textPage.question.maxLength);
		textPage.question.clearSelected();
		if(value.length() > 0)
		{
			textPage.question.addSelected(value);
		}
		textPage.refreshState();
	}
	
	TextFocusListener(TextPage textPage)
	{
		this.textPage = textPage;
	}
}
