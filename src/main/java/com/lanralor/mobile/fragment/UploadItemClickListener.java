/*
 * Handles taps on the uploads list. Outside selection mode it reads the tapped upload's status and
 * file type through the content resolver. That result decides between opening the photo pager
 * activity and showing the upload edit dialog.
 */
package com.lanralor.mobile.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.view.PhotoViewPagerActivity;

class UploadItemClickListener implements AdapterView.OnItemClickListener {
	final UploadListFragment fragment;
	UploadItemClickListener(UploadListFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * In selection mode a click only refreshes the subtitle. Otherwise pictures
	 * that did not fail to upload open in the photo pager, and anything else
	 * shows the upload edit dialog.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (fragment.inSelectionMode) {
			fragment.updateSubtitle();
		} else {
			// The list row id is used as the upload id, both for the content URI and for the pager
			// extra.
			fragment.selectedId = id;
			Uri uri = ContentUris.withAppendedId(UploadsProvider.contentUri, fragment.selectedId);
			String[] projection = new String[] {
					"uploadStatus",
					"fileType"};
			// Column indexes 0 and 1 below follow this projection's order.
			Cursor uploadCursor = fragment.contentResolver.query(uri, projection, null, null, null);
			String status;
			String fileType;
			try {
				uploadCursor.moveToFirst();
				status = uploadCursor.getString(0);
				fileType = uploadCursor.getString(1);
			} finally {
				// Closing in finally releases the cursor even if a read throws.
				uploadCursor.close();
			}
			// Example: a picture with status UPLOAD_ERROR goes to the dialog, and so does any
			// other file type. A null type also fails the equals check.
			if ("picture".equals(fileType)
					&& !"UPLOAD_ERROR".equals(status)) {
				Intent intent = new Intent(fragment.getActivity().getApplicationContext(), PhotoViewPagerActivity.class);
				intent.putExtra("UPLOAD_ID", fragment.selectedId);
				fragment.startActivity(intent);
			} else {
				fragment.showDialog(1);
			}
		}
	}
}
