package com.lanralor.mobile.fragment;

/**
 * Handle user-interaction events with dialogs
 */
public interface DialogListener {
	
	/**
	 * Event fired when User selects a list index from a dialog
	 * 
	 * @param requestCode - Request code passed into dialog
	 * @param which - Index of selected option
	 */
	public void onItemSelected(int requestCode, int which);
	
	/**
	 * Event fired when positive button on dialog is pressed
	 * 
	 * @param requestCode - Request code passed into dialog
	 */
	public void onPositive(int requestCode);
	
	/**
	 * Event fired when negative button on dialog is pressed. Only works
	 * on dialogs created with one of the YES/NO confirm methods.
	 * 
	 * Other methods may fire a callback to neutral instead.
	 * 
	 * @param requestCode - Request code passed into dialog
	 */
	public void onNegative(int requestCode);
	
	/**
	 * Event fired when neutral button on dialog is pressed
	 * 
	 * @param requestCode - Request code passed into dialog
	 */
	public void onNeutral(int requestCode);
	
	/**
	 * Event fired when user submits text input
	 * 
	 * @param requestCode - Request code passed into dialog
	 * @param text - Text data entered by user
	 */
	public void onTextEntered(int requestCode, String text);
	
}
