/*
 * Empty handler for "Upgrade Later" on the pending-uploads upgrade prompt; pressing it only closes
 * the dialog.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

class UpgradeLaterPendingListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    UpgradeLaterPendingListener(DialogFactory paramDialogFactory) {
        this.dialogFactory = paramDialogFactory;
    }
	public void onClick(DialogInterface dialog, int which) {
	}
}
