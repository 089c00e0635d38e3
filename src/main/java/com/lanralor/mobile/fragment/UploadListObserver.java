/*
 * Keeps the upload list's subtitle current by refreshing it each time the observed data set
 * reports a change.
 */
package com.lanralor.mobile.fragment;

import android.database.DataSetObserver;

class UploadListObserver extends DataSetObserver {
	final UploadListFragment fragment;
	UploadListObserver(UploadListFragment fragment) {
		super();
		this.fragment = fragment;
	}
	@Override
	public void onChanged() {
		fragment.updateSubtitle();
	}
}
