/*
 * Sends the whole current search text to the activity's applyFilter after every edit. The before
 * and during callbacks are ignored, so filtering sees only the finished edit.
 */
package com.lanralor.customer.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the work order list as the search text changes.
 */
class SearchTextWatcher implements TextWatcher {
	final WorkOrderActivity activity;

	SearchTextWatcher(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Passes the full field text, not only the changed span, so clearing the field passes an
		// empty string.
		activity.applyFilter(s.toString());
	}
}
