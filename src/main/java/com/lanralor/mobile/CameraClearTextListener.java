/*
 * Empties the inputText field found in the view given at construction, not in the clicked view,
 * and leaves the activity's stored notes untouched.
 */
package com.lanralor.mobile;

import android.view.View;
import android.widget.EditText;

import com.lanralor.mobile.resources.ResourceIds;

class CameraClearTextListener implements View.OnClickListener {

	private final View view;
	final CameraActivity activity;

	CameraClearTextListener(final CameraActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		((EditText) view.findViewById(ResourceIds.inputText)).setText("");
	}

}
