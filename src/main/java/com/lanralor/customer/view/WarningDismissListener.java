/*
 * Click handler for the photo-size warning's OK button; it takes no action of its own and only
 * holds the settings screen.
 */
package com.lanralor.customer.view;

import android.content.DialogInterface;

class WarningDismissListener implements DialogInterface.OnClickListener {
	final LanralorPreferences preferences;

	WarningDismissListener(LanralorPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {}
}
