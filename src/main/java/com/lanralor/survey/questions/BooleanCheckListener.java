/*
 * Replaces a yes/no question's answer on each radio change: "no" when the no button is checked,
 * "yes" for any other id, then refreshState recolours the title and notifies the navigator.
 */
package com.lanralor.survey.questions;

import android.widget.RadioGroup;

class BooleanCheckListener
	implements android.widget.RadioGroup.OnCheckedChangeListener
{
	final BooleanPage booleanPage;

	public void onCheckedChanged(RadioGroup view, int id)
	{
		booleanPage.question.clearSelected();
		if(id == booleanPage.noButton.getId())
		{
			booleanPage.question.addSelected("no");
		} else
		{
			booleanPage.question.addSelected("yes");
		}
		booleanPage.refreshState();
	}
	
	BooleanCheckListener(BooleanPage booleanPage)
	{
		this.booleanPage = booleanPage;
	}
}
