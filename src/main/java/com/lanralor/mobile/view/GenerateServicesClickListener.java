/*
 * Click handler on the debug screen that parses the typed service count and hands it to
 * DebugActivity.generateServices; a negative entry such as -5 is passed on unchanged.
 */
package com.lanralor.mobile.view;

import android.text.TextUtils;
import android.view.View;

// Generates debug services from the entered count
class GenerateServicesClickListener implements View.OnClickListener
{
  final DebugActivity owner;
  GenerateServicesClickListener(DebugActivity owner) { this.owner=owner; }
  
  @Override
  public void onClick(View view)
  {
	String text = owner.workOrderServiceCountField.getText().toString();
	// An empty field means 0; non-numeric text makes Integer.valueOf throw NumberFormatException.
	Integer count = 0;

	if(!TextUtils.isEmpty(text))
	{
		count = Integer.valueOf(text);
	}

	owner.generateServices(count);
  }
  
}
