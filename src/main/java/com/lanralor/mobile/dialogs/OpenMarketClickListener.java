/*
 * Opens a market search for one fixed package name when the dialog button is clicked, by giving
 * the activity an ACTION_VIEW intent with that URI.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenMarketClickListener implements DialogInterface.OnClickListener {
	
	final DialogFactory owner;

	private final Activity activity;
	
	OpenMarketClickListener(DialogFactory owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The query uses the pname: form, so the search targets that exact package rather than
		// free text.
		Uri uri = Uri.parse("market://search?q=pname:com.lanralor.mobile.services");
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		activity.startActivity(intent);
	}
}
