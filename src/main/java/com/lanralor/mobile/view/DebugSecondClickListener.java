package com.lanralor.mobile.view;

import android.text.TextUtils;
import android.view.View;

// Generates debug work orders from the entered count
class DebugSecondClickListener implements View.OnClickListener
{
  final DebugActivity owner;
  DebugSecondClickListener(DebugActivity owner) { this.owner=owner; }
  
  @Override
  public void onClick(View arg0)
  {
	String tempText;
	tempText = owner.virtualWorkOrderCountField.getText().toString();
	// An empty field means 0; non-numeric text makes Integer.valueOf throw NumberFormatException.
	Integer count = 0;

	if(!TextUtils.isEmpty(tempText))
	{
		count = Integer.valueOf(tempText);
	}

	owner.generateWorkOrders(count);
  }
  
}
