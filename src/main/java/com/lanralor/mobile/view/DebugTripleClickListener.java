package com.lanralor.mobile.view;

import android.text.TextUtils;
import android.view.View;

// Generates debug uploads from the error, pending and complete counts
class DebugTripleClickListener implements View.OnClickListener
{
  final DebugActivity owner;
  DebugTripleClickListener(DebugActivity owner) { this.owner=owner; }
  
  @Override
  public void onClick(View arg0)
  {
	String tempText;
	// Each empty field counts as 0; non-numeric text makes Integer.valueOf throw
	// NumberFormatException.
	Integer errors = 0;

	tempText = owner.uploadErrorsField.getText().toString();
	if(!TextUtils.isEmpty(tempText))
	{
		errors = Integer.valueOf(tempText);
	}

	Integer pending = 0;

	tempText = owner.uploadPendingField.getText().toString();
	if(!TextUtils.isEmpty(tempText))
	{
		pending = Integer.valueOf(tempText);
	}

	Integer complete = 0;

	tempText = owner.uploadCompleteField.getText().toString();
	if(!TextUtils.isEmpty(tempText))
	{
		complete = Integer.valueOf(tempText);
	}

	// Argument order is errors, pending, complete.
	owner.generateUploads(errors, pending, complete);
  }
  
}
