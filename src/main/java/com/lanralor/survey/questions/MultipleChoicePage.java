/*
 * Shows a multiple-choice question as a ListView of check rows labelled with each option map's
 * "value". MultipleChoiceClickListener turns clicks into the stored answer. On creation the stored
 * keys are matched back to rows to restore the ticks. Without options the list is still added, but
 * it is empty.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanralor.survey.QuestionNavigator;
import com.lanralor.survey.model.Question;

import java.util.HashMap;

public class MultipleChoicePage extends QuestionView
{
	protected ListView choiceList;

	public MultipleChoicePage(Context context, QuestionNavigator listener, Question question)
	{
		super(context, listener, question);
		buildLayout();
	}

	protected void addContent(ViewGroup content)
	{
		choiceList = new ListView(context);
		choiceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		choiceList.setItemsCanFocus(false);
		if(question.options != null)
		{
			ListAdapter adapter = new SimpleAdapter(context, question.options, android.R.layout.simple_list_item_multiple_choice, new String[] {
				"value"
			}, new int[] { android.R.id.text1 });
			choiceList.setAdapter(adapter);
			choiceList.setOnItemClickListener(new MultipleChoiceClickListener(this));
		
			if(question.getSelected() != null)
			{
				for(int i = 0; i < choiceList.getCount(); i++)
				{
					choiceList.setItemChecked(i, false);
				}
			
				for(int i = 0; i < question.getSelected().size(); i++)
				{
					String selectedValue = question.getSelected().get(i);
					for(int j = 0; j < question.options.size(); j++)
					{
						// Keys are compared case-insensitively, and only the first matching option
						// is checked for each stored value; a stored value with no match checks
						// nothing.
						if(((String)((HashMap)question.options.get(j)).get("key")).equalsIgnoreCase(selectedValue))
						{
							choiceList.setItemChecked(j, true);
							break;
						}
					}
				}
			}
		}
		LayoutParams paramsList = new LayoutParams((ViewGroup.MarginLayoutParams)layoutParams);
		paramsList.width = LayoutParams.FILL_PARENT;
		paramsList.height = LayoutParams.FILL_PARENT;
		// Density 2.0 gives 2 * 10 * 3 = 60 pixels of side margin.
		int sideMargin = (int)density * spacingUnit * 3;
		paramsList.setMargins(sideMargin, 0, sideMargin, 0);
		content.addView(choiceList, paramsList);
	}
}
