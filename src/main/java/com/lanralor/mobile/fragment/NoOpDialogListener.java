/*
 * Implements every DialogListener callback as an empty method, so a subclass such as
 * UploadListDialogListener overrides only the events it handles.
 */
package com.lanralor.mobile.fragment;

public class NoOpDialogListener implements DialogListener {
	
	@Override
	public void onPositive(int requestCode) {}
	@Override
	public void onItemSelected(int requestCode, int which) {}
	@Override
	public void onTextEntered(int requestCode, String text) {}
	@Override
	public void onNegative(int requestCode) {}
	@Override
	public void onNeutral(int requestCode) {}
	
}
