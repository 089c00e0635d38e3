/*
 * Starts a QR scan from the "QR Code" button of the preference-choice dialog by calling the
 * factory's showQrScanner with the Activity captured at construction.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

class QrScanListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    private final Activity activity;
    QrScanListener(DialogFactory dialogFactory, final Activity activity) {
        this.dialogFactory = dialogFactory;
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialogFactory.showQrScanner(activity);
	}
}
