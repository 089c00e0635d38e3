/*
 * Its only state is the DialogFactory passed at construction, and a click reads neither the dialog
 * argument nor the button index.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

/**
 * Click handler that does nothing, so the click only dismisses the dialog.
 */
class CancelExitListener implements DialogInterface.OnClickListener {

	final DialogFactory owner;

	CancelExitListener(DialogFactory owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no op
	}

}
