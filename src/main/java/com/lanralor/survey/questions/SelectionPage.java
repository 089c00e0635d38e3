/*
 * Shows a single-selection question as a LazySpinner labelled with each option's "value", with
 * SelectionListener writing the picked "key" back.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

import java.util.Map;

public class SelectionPage extends QuestionView
{
	protected Spinner spinner;
	boolean changed;

	public SelectionPage(Context context, QuestionNavigator listener, Question question)
	{
		super(context, listener, question);
		changed = false;
		// Activated up front only when an answer already exists, so the real options and the
		// restored selection show at once; otherwise the spinner shows the empty placeholder until
		// clicked.
		spinner = new LazySpinner(context, question.hasSelected());
		buildLayout();
	}

	protected void addContent(ViewGroup content)
	{
		if(question.options != null)
		{
			SimpleAdapter adapter = new SimpleAdapter(context, question.options, ResourceLayouts.spinner_item, new String[] {
				"value"
			}, new int[] { ResourceIds.text1 });
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new SelectionListener(this));
			if(question.hasSelected())
			{
				for(int i = 0; i < question.options.size(); i++)
					if(((String)((Map)question.options.get(i)).get("key")).equalsIgnoreCase(question.getSelected().get(0)))
					{
						spinner.setSelection(i);
						break;
					}

			}
		}
		content.addView(spinner, layoutParams);
	}
}
