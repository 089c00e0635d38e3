/*
 * Dialog button handler that wipes the note in three places: the dialog's text field, the
 * activity's picture metadata and the on-screen notes label, which is then hidden.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lanralor.mobile.resources.ResourceIds;

class CameraClearInputDialogListener implements DialogInterface.OnClickListener {

	private final View view;
	final CameraActivity activity;
	
	CameraClearInputDialogListener(final CameraActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		EditText inputText = (EditText) view.findViewById(ResourceIds.inputText);

		inputText.setText(null);
		activity.picMetaData.notes = null;
		activity.notesText.setText(activity.picMetaData.notes);

		// INVISIBLE keeps the label's layout space.
		activity.notesText.setVisibility(View.INVISIBLE);
	}
}
