/*
 * Click handler on the debug screen that parses the typed work order count and passes it to
 * DebugActivity.generateWorkOrders. Surrounding spaces, as in " 4", are not trimmed and make
 * parsing fail.
 */
package com.lanralor.mobile.view;

import android.text.TextUtils;
import android.view.View;

// Generates debug work orders from the entered count
class GenerateWorkOrdersClickListener implements View.OnClickListener
{
  final DebugActivity owner;
  GenerateWorkOrdersClickListener(DebugActivity owner) { this.owner=owner; }
  
  @Override
  public void onClick(View view)
  {
	String text;
	text = owner.virtualWorkOrderCountField.getText().toString();
	// An empty field means 0; non-numeric text makes Integer.valueOf throw NumberFormatException.
	Integer count = 0;

	if(!TextUtils.isEmpty(text))
	{
		count = Integer.valueOf(text);
	}

	owner.generateWorkOrders(count);
  }
  
}
