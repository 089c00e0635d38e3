/*
 * Runs the Runnable given at construction when its button is pressed; a null callback fails only
 * at click time.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

class RunnableClickListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    private final Runnable callback;
    RunnableClickListener(DialogFactory dialogFactory, final Runnable callback) {
    	this.dialogFactory = dialogFactory;
		this.callback = callback;
	}
	public void onClick(DialogInterface dialog, int which) {
		// Click handlers run on the main thread, so long work inside the callback blocks the UI.
		callback.run();
	}
}
