/*
 * Rebuilds a multiple-choice answer from scratch after each row click. Every position the ListView
 * reports as checked adds its option's "key" to the selection, in ascending position order.
 */
package com.lanralor.survey.questions;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class MultipleChoiceClickListener
	implements android.widget.AdapterView.OnItemClickListener
{
	final MultipleChoicePage multipleChoicePage;
	
	public void onItemClick(AdapterView adapterView, View view, int position, long id)
	{
		SparseBooleanArray selected = multipleChoicePage.choiceList.getCheckedItemPositions();
		multipleChoicePage.question.clearSelected();
		for(int i = 0; i < selected.size(); i++)
		{
			// The checked-positions array can also hold unchecked positions with the value false,
			// so these are skipped. Example: {0:true, 1:false, 2:true} stores the keys of options
			// 0 and 2.
			if(!selected.valueAt(i))
				continue;
			HashMap item = (HashMap)multipleChoicePage.question.options.get(selected.keyAt(i));
			multipleChoicePage.question.addSelected((String)item.get("key"));
		}
		multipleChoicePage.refreshState();
	}
	
	MultipleChoiceClickListener(MultipleChoicePage multipleChoicePage)
	{
		this.multipleChoicePage = multipleChoicePage;
	}
}
