/*
 * A Spinner that holds back its real adapter. Until activated it shows a one-entry placeholder
 * list with an empty "value", and the first click swaps in whichever adapter was last passed to
 * setAdapter.
 */
package com.lanralor.survey.questions;

import android.content.Context;
import android.util.Log;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

import java.util.ArrayList;
import java.util.HashMap;

// Shows an empty placeholder entry until the spinner is first clicked.
public class LazySpinner extends Spinner
{
	Context context;
	/**
	 * Once true it stays true; from then on setAdapter passes adapters straight through.
	 */
	private boolean activated;
	private ArrayList placeholderItems;
	private SpinnerAdapter placeholderAdapter;
	private SpinnerAdapter realAdapter;

	/**
	 * With startActivated true the real adapter is shown at once.
	 */
	public LazySpinner(Context context, boolean startActivated)
	{
		super(context);
		this.context = context;
		activated = startActivated;
		placeholderItems = new ArrayList();
		HashMap placeholderItem = new HashMap();
		placeholderItem.put("value", "");
		placeholderItems.add(placeholderItem);
		placeholderAdapter = new SimpleAdapter(context, placeholderItems, ResourceLayouts.spinner_item, new String[] {
			"value"
		}, new int[] { ResourceIds.text1 });
	}

	public boolean performClick()
	{
		if(!activated)
		{
			// Swapped in before super.performClick so the dropdown that opens lists the real
			// items.
			super.setAdapter(realAdapter);
			activated = true;
		}
		Log.d("questionSpinner", "onClick at spinner");
		return super.performClick();
	}

	public void setAdapter(SpinnerAdapter adapter)
	{
		realAdapter = adapter;
		// The adapter is always remembered, even while the placeholder is shown, so a later click
		// can install it.
		super.setAdapter(activated ? realAdapter : placeholderAdapter);
	}
}
