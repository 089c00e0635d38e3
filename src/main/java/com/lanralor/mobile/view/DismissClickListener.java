/*
 * Dialog button handler that only dismisses the dialog it was clicked in, whichever button fired
 * it.
 */
package com.lanralor.mobile.view;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener
{
	final PhotoPagerAdapter owner;
	DismissClickListener(PhotoPagerAdapter owner) { this.owner=owner; }
	
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
