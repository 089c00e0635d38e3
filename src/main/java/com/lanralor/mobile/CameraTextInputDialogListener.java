/*
 * Dialog button handler that reads the inputText field from the view given at construction and
 * hands its text to the activity's setNotes, whichever button was pressed.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lanralor.mobile.resources.ResourceIds;

class CameraTextInputDialogListener implements DialogInterface.OnClickListener {

	private final View view;
	final CameraActivity activity;
	
	CameraTextInputDialogListener(final CameraActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EditText inputText = (EditText) view
				.findViewById(ResourceIds.inputText);
		activity.setNotes(inputText.getText().toString());
	}

}
