package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Same market search as OpenMarketListener. With no handler for market URIs, startActivity throws
 * ActivityNotFoundException.
 */
class OpenMarketPendingListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    private final Activity activity;
    OpenMarketPendingListener(DialogFactory paramDialogFactory, final Activity activity) {
    	this.dialogFactory = paramDialogFactory;
		this.activity = activity;
	}
	public void onClick(DialogInterface arg0, int arg1) {
	    final Uri marketUri = Uri.parse("market://search?q=pname:" + activity.getPackageName());
	    final Intent rateApp = new Intent(Intent.ACTION_VIEW).setData(marketUri);
	    activity.startActivity(rateApp);		
	}
}
