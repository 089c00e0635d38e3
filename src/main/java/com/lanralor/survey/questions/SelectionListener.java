/*
 * Stores a single-selection answer, as the chosen option's "key", whenever the spinner's selection
 * changes. The changed flag is shared with SelectionPage.
 */
package com.lanralor.survey.questions;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class SelectionListener
	implements android.widget.AdapterView.OnItemSelectedListener
{
	final SelectionPage selectionPage;

	public void onItemSelected(AdapterView adapterView, View view, int position, long id)
	{
		// The first selection event comes from the initial layout and is ignored
		if(selectionPage.question.options != null && selectionPage.changed)
		{
			Map item = (Map)selectionPage.question.options.get(position);
			selectionPage.question.clearSelected();
			selectionPage.question.addSelected((String)item.get("key"));
		}
		// Set after the check, so every later event is stored; refreshState still runs on the
		// first, ignored event.
		selectionPage.changed = true;
		selectionPage.refreshState();
	}
	
	public void onNothingSelected(AdapterView adapterView)
	{
	}
	
	SelectionListener(SelectionPage selectionPage)
	{
		this.selectionPage = selectionPage;
	}
}
