package com.lanralor.mobile;

import com.lanralor.mobile.fragment.NoOpDialogListener;

/**
 * A positive on tag 3 sends the stored supportRequestText and text entered on tag 6 is sent as typed.
 * Other tags are ignored.
 */
class SupportFragmentListener extends NoOpDialogListener {

	final SupportActivity activity;
	
	SupportFragmentListener(final SupportActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPositive(int tag) {
		switch (tag) {
		case 3:
			activity.sendSupportRequest(activity.supportRequestText);
			break;
		}
	}

	@Override
	public void onTextEntered(int tag, String text) {
		switch (tag) {
		case 6:
			activity.sendSupportRequest(text);
			break;
		}
	}

}
