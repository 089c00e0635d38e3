/*
 * Click handler on the debug screen that parses three count fields, errors, pending and complete,
 * each on its own, and hands all three to DebugActivity.generateUploads in one call. A bad value
 * in any field throws before generateUploads is reached, so nothing is generated even when the
 * other fields are valid.
 */
package com.lanralor.mobile.view;

import android.text.TextUtils;
import android.view.View;

// Generates debug uploads from the error, pending and complete counts
class GenerateUploadsClickListener implements View.OnClickListener
{
  final DebugActivity owner;
  GenerateUploadsClickListener(DebugActivity owner) { this.owner=owner; }
  
  @Override
  public void onClick(View view)
  {
	String text;
	// Each empty field counts as 0; non-numeric text makes Integer.valueOf throw
	// NumberFormatException.
	Integer errors = 0;

	text = owner.uploadErrorsField.getText().toString();
	if(!TextUtils.isEmpty(text))
	{
		errors = Integer.valueOf(text);
	}

	Integer pending = 0;

	text = owner.uploadPendingField.getText().toString();
	if(!TextUtils.isEmpty(text))
	{
		pending = Integer.valueOf(text);
	}

	Integer complete = 0;

	text = owner.uploadCompleteField.getText().toString();
	if(!TextUtils.isEmpty(text))
	{
		complete = Integer.valueOf(text);
	}

	// Argument order is errors, pending, complete.
	owner.generateUploads(errors, pending, complete);
  }
  
}
