/*
 * Shows a yes/no question as two horizontal radio buttons whose changes BooleanCheckListener
 * writes back to the question. A stored "yes" or "no" answer is restored on creation.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

public class BooleanPage extends QuestionView
{
	protected RadioGroup group;
	protected RadioButton noButton;
	protected RadioButton yesButton;

	public BooleanPage(Context context, QuestionNavigator listener, Question question)
	{
		super(context, listener, question);
		buildLayout();
	}

	protected void addContent(ViewGroup content)
	{
		group = new RadioGroup(context);
		group.setGravity(Gravity.CENTER_HORIZONTAL);
		group.setOrientation(RadioGroup.HORIZONTAL);
		yesButton = new RadioButton(context);
		yesButton.setText("Yes");
		noButton = new RadioButton(context);
		noButton.setText("No");
		LayoutParams linearParams = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
		// The cast truncates density before multiplying: density 1.5 gives 1 * 10 * 4 = 40 pixels
		// per side.
		int horizontalMargin = (int)density * spacingUnit * 4;
		linearParams.width = LayoutParams.WRAP_CONTENT;
		linearParams.leftMargin = horizontalMargin;
		linearParams.rightMargin = horizontalMargin;
		group.addView(yesButton, linearParams);
		group.addView(noButton, linearParams);
		// The listener is attached before restoring, so setChecked below also fires it and
		// rewrites the same answer.
		group.setOnCheckedChangeListener(new BooleanCheckListener(this));
		if(question.hasSelected())
		{
			if(question.getSelected().get(0).equals("no"))
				noButton.setChecked(true);
			else if(question.getSelected().get(0).equals("yes"))
				yesButton.setChecked(true);
			// Runs even when the stored value is neither "yes" nor "no"; then no button is
			// checked, but the non-empty selection still turns the title black.
			refreshState();
		}
		content.addView(group, layoutParams);
	}
}
