package com.lanralor.survey.questions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Review page listing the enabled questions' answers above a submit button; tapping a row returns to that
 * question.
 */
public class ReviewPage extends QuestionView
{
	protected List answers;
	protected ListView listView;
	protected Button submitButton;
	private SharedPreferences prefs;
	
	public ReviewPage(Context context, QuestionNavigator listener, Question question, List allQuestions)
	{
		super(context, listener, question);
		// With no title the title line is blank. The fixed "submit" selection makes refreshState
		// treat this page as answered.
		question.title = null;
		question.clearSelected();
		question.addSelected("submit");
		answers = new ArrayList();
		for(Iterator i = allQuestions.iterator(); i.hasNext();)
		{
			Question q = (Question)i.next();
			// Keeps only enabled questions and leaves out the review question itself, whose id is
			// "_ANSWER_REVIEW_".
			if(q.enabled && !"_ANSWER_REVIEW_".equals(q.surveyQuestionId))
			{
				answers.add(q);
			}
		}
		
		buildLayout();
		// Removed only after buildLayout, because refreshState colours titleView and it must exist
		// then; the field still holds the detached view.
		this.removeView(titleView);
	}
	
	protected void addContent(ViewGroup content)
	{
		 prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 String surveyName = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
		
		submitButton = new Button(context);
		submitButton.setText("Submit "+surveyName);
		submitButton.setGravity(Gravity.CENTER_HORIZONTAL);
		submitButton.setOnClickListener(new ReviewSubmitListener(this));
		LayoutParams buttonParams = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
		buttonParams.setMargins(0, 0, 0, padding);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonParams.weight = 0.0f;
		// Button goes in first so it sits above the list; weight 0 keeps its height while the list
		// takes the rest.
		content.addView(submitButton, buttonParams);
		
		listView = new ListView(context);
		AnswerListAdapter answerAdapter = new AnswerListAdapter(answers, context);
		
		listView.setAdapter(answerAdapter);
		listView.setTextFilterEnabled(true);
		listView.setFocusable(false);
		listView.setBackgroundColor(Color.WHITE);
		listView.setScrollbarFadingEnabled(false);
	
		listView.setOnItemClickListener(new ReviewItemClickListener(this));

		LayoutParams answersParams = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
		answersParams.setMargins(0, 0, 0, 2 * padding);
		answersParams.height = LayoutParams.FILL_PARENT;
		answersParams.weight = 1.0f;
		content.addView(listView, answersParams);
	}
}
