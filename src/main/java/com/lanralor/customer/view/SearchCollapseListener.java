/*
 * Keeps the search action view in step with its expand and collapse. Collapsing clears the field
 * and hides the keyboard. Expanding restores the last search text, focuses the field and toggles
 * the keyboard on.
 */
package com.lanralor.customer.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;

class SearchCollapseListener implements MenuItem.OnActionExpandListener {
	final WorkOrderActivity activity;

	SearchCollapseListener(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
		activity.searchEditText.setText("");

		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.searchEditText.getWindowToken(), 0);

		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(final MenuItem menuItem) {
		// Only a non-empty saved search is restored, so otherwise the field stays as the collapse
		// left it.
		if (!TextUtils.isEmpty(activity.searchText))
			activity.searchEditText.setText(activity.searchText);

		activity.searchEditText.setSelectAllOnFocus(false);
		activity.searchEditText.requestFocus();

		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		return true;
	}
}
