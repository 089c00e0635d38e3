/*
 * Empty handler for "Upgrade Later" on the upgrade prompt; pressing it does nothing beyond closing
 * the dialog.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

class UpgradeLaterListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    UpgradeLaterListener(DialogFactory paramDialogFactory) {
        this.dialogFactory = paramDialogFactory;
    }
	public void onClick(DialogInterface dialog, int which) {
	}
}
