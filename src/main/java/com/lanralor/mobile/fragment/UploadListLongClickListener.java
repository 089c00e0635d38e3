package com.lanralor.mobile.fragment;

import android.view.View;
import android.widget.AdapterView;

class UploadListLongClickListener implements AdapterView.OnItemLongClickListener {
	
	final UploadListFragment fragment;
	
	UploadListLongClickListener(UploadListFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * A long click selects the item and shows the long-click dialog
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// selectedId is set before the dialog opens so its handlers act on this row; returning
		// true consumes the long click.
		fragment.selectedId = id;
		fragment.showDialog(1);

		return true;
	}
}
