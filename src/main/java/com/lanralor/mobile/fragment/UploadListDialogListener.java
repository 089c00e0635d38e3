/*
 * Acts on the upload list's dialog buttons, keyed by request code; code 1 is the long-click
 * dialog, shown after UploadListLongClickListener stores the row's id in selectedId.
 */
package com.lanralor.mobile.fragment;

import com.lanralor.mobile.service.PurgeUploadsTask;

class UploadListDialogListener extends NoOpDialogListener {
	
	final UploadListFragment fragment;
	
	UploadListDialogListener(UploadListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onPositive(int requestCode) {
		
		switch (requestCode) {
			case 1:
				// Retry uploading
				fragment.retrySelectedUpload();
				break;
				
			case 2:
			case 4:
				// Delete all uploads
				new PurgeUploadsTask(fragment.getActivity().getApplicationContext(), false).execute(new Long[] {});
				break;
		}
	}
	
	@Override 
	public void onNegative(int requestCode) {
		
		switch (requestCode) {
			case 1:
				// Purges only the long-clicked upload, using the id stored before the dialog was
				// shown.
				new PurgeUploadsTask(fragment.getActivity().getApplicationContext(), false).execute(new Long[] { fragment.selectedId });
				break;
		}
	}
}
