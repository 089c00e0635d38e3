/*
 * Builds the closing page: a single Yes button whose click, through FinishClickListener, calls the
 * navigator's onSubmit. The title is built from the lowercased survey_label preference, giving
 * "Submit survey answers?" by default. A fixed "submit" selection keeps the page answered, so
 * refreshState shows the title in black.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

public class FinishPage extends QuestionView
{
	protected Button finishButton;
	private SharedPreferences prefs;

	public FinishPage(Context context, QuestionNavigator listener, Question question)
	{
		super(context, listener, question);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String surveyName = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
		surveyName = surveyName.toLowerCase();
		// Set before buildLayout so the title line shows it.
		question.title = "Submit "+surveyName+" answers?";
		question.clearSelected();
		question.addSelected("submit");
		buildLayout();
		titleView.setText(question.title);
	}

	protected void addContent(ViewGroup content)
	{
		finishButton = new Button(context);
		finishButton.setText("Yes");
		finishButton.setGravity(Gravity.CENTER_HORIZONTAL);
		// layoutParams is the same object the title and any hint were added with, so this centring
		// applies to them too.
		layoutParams.gravity = Gravity.CENTER;
		finishButton.setOnClickListener(new FinishClickListener(this));
		content.addView(finishButton, layoutParams);
	}
}
