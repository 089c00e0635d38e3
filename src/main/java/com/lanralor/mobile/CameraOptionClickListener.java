/*
 * Handles a tap on an option button. In help mode it shows help; otherwise a cyclic button steps
 * to its next value, and any other button opens a pick list whose choice
 * CameraOptionDialogListener applies.
 */
package com.lanralor.mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.view.OptionButton;

/**
 * helpCode names this control for help mode only. Option selection goes by the button's own
 * position.
 */
class CameraOptionClickListener implements View.OnClickListener {

	final CameraActivity activity;
	private final int helpCode;

	CameraOptionClickListener(final CameraActivity activity, final int helpCode) {
		this.activity = activity;
		this.helpCode = helpCode;
	}

	@Override
	public void onClick(View v) {
		OptionButton button = (OptionButton) v;
		if (activity.helpMode) {
			activity.showHelp(helpCode);
		} else {
			if (button.cyclic) {

				int selectedPosition = (Integer) activity.selectedButtonPositions.get(button.index);
				
				// Wraps past the last value: with three itemValues, position 2 becomes 0 and
				// position 0 becomes 1.
				if (selectedPosition >= button.itemValues.size() - 1) {
					selectedPosition = 0;
				} else {
					selectedPosition += 1;
				}
				
				activity.selectOption(button, selectedPosition);
			} else {
				// List rows come from button.items, so the row index picked becomes the position.
				new AlertDialog.Builder(v.getContext())
				.setTitle("Select One")
				.setAdapter(new ArrayAdapter<String>(v
						.getContext(), ResourceLayouts.spinner_item, button.items),
						new CameraOptionDialogListener(this, button)).show();
			}

		}
	}

}
