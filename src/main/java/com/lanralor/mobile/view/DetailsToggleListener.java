/*
 * Shows or hides a photo's details table as a checkbox changes: checked makes the table visible,
 * and unchecked sets it to GONE so it also stops taking layout space.
 */
package com.lanralor.mobile.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;

// Updates the detail visibility as the checkbox is checked/unchecked
class DetailsToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final PhotoPagerAdapter owner;
	DetailsToggleListener(PhotoPagerAdapter owner, TableLayout layout)
	{
		this.owner = owner;
		this.layout = layout;
	}
	private final TableLayout layout;
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			layout.setVisibility(View.GONE);
		}
	}
}
