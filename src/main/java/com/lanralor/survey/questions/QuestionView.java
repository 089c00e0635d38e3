/*
 * Base page for one survey question, plus the factory that picks a page type for it. Each subclass
 * constructor calls super, sets its own fields, then calls buildLayout. buildLayout adds the key
 * label, the title and an optional hint, calls the subclass's addContent, and finally calls
 * refreshState. refreshState recolours the title from the question's selection and reports the
 * question to the navigator; input listeners call it again after each change they store.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

import java.util.List;

/**
 * Base page: key label, title, an optional hint from question.hint, then the subclass content.
 * Unknown types show only these.
 */
public class QuestionView extends LinearLayout
{
	/**
	 * Text sizes are in sp; spacingUnit is multiplied by the display density to give pixel padding
	 * and margins.
	 */
	public static int labelTextSize;
	public static int valueTextSize;
	public static int spacingUnit;
	protected float density;
	protected int padding;
	protected int accentColor;
	protected LayoutParams layoutParams;
	protected TextView titleView;
	protected Context context;
	protected QuestionNavigator listener;
	protected Question question;

	static 
	{
		labelTextSize = 12;
		valueTextSize = 22;
		spacingUnit = 10;
	}

	public QuestionView(Context context, QuestionNavigator listener, Question question)
	{
		super(context);
		accentColor = Color.parseColor("#4B944B");
		this.context = context;
		this.listener = listener;
		density = this.context.getResources().getDisplayMetrics().density;
		// The cast applies to density alone, so density 1.5 gives a padding of 1 * 10 = 10 pixels.
		padding = (int)density * spacingUnit;
		// Passed directly to addView for the title, the hint and several subclass views; changing
		// it after a view was added with it also changes that view's layout.
		layoutParams = new LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(padding, padding, padding, padding);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		setOrientation(VERTICAL);
		// The constructor does not call buildLayout; subclasses call it once their own fields are
		// ready, since addContent may read them.
		this.question = question;
	}

	public static QuestionView create(Context context, QuestionNavigator listener, Question q, List allQuestions)
	{
		QuestionView view;
		// Q_NUMERIC reuses TextPage with numeric input, and only Q_ANSWERS receives the full
		// question list.
		switch(q.type)
		{
		default:
			view = new QuestionView(context, listener, q);
			break;

		case Q_BOOLEAN:
			view = new BooleanPage(context, listener, q);
			break;

		case Q_TEXT:
			view = new TextPage(context, listener, q, false);
			break;

		case Q_DATE:
			view = new DatePage(context, listener, q);
			break;

		case Q_NUMERIC:
			view = new TextPage(context, listener, q, true);
			break;

		case Q_SINGLE_SELECTION:
			view = new SelectionPage(context, listener, q);
			break;

		case Q_MULTIPLE_SELECTION:
			view = new MultipleChoicePage(context, listener, q);
			break;

		case Q_FINISH:
			view = new FinishPage(context, listener, q);
			break;

		case Q_ANSWERS:
			view = new ReviewPage(context, listener, q, allQuestions);
			break;
		}
		return view;
	}

	public void onUpdate()
	{
	}

	protected void addContent(ViewGroup container)
	{
	}

	protected void buildLayout()
	{
		LayoutParams labelParams = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
		labelParams.gravity = Gravity.LEFT;
		labelParams.setMargins(5, 0, 0, padding / 2);
		TextView labelView = new TextView(context);
		labelView.setGravity(Gravity.LEFT);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelTextSize);
		labelView.setTextColor(Color.GRAY);
		if(question.getKey() != null)
			labelView.setText(question.getKey());
		else
			labelView.setVisibility(View.INVISIBLE);
		addView(labelView, labelParams);
		titleView = new TextView(context);
		titleView.setText(question.title);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
		addView(titleView, layoutParams);
		if(!TextUtils.isEmpty(question.hint))
		{
			TextView hintView = new TextView(context);
			hintView.setText(question.hint);
			hintView.setGravity(Gravity.CENTER_HORIZONTAL);
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
			addView(hintView, layoutParams);
		}
		// addContent runs after the title exists, so subclasses may call refreshState from inside
		// it.
		addContent(this);
		refreshState();
	}

	public void refreshState()
	{
		// Title turns black once answered and red while empty.
		if(question.getSelected() != null && question.getSelected().size() != 0)
			titleView.setTextColor(Color.BLACK);
		else
			titleView.setTextColor(Color.RED);
		// Called on every refresh, so the navigator must be set before buildLayout runs.
		listener.onQuestionChanged(question);
	}
}
