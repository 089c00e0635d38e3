/*
 * The send button opens dialog 6, whose entered text SupportFragmentListener forwards to
 * sendSupportRequest.
 */
package com.lanralor.mobile;

import android.view.View;

class SupportSendListener implements View.OnClickListener {

	final SupportActivity activity;
	
	SupportSendListener(final SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showDialogFragment(6);
	}

}
