/*
 * Empty handler behind the "Ok" button of plain message dialogs; the dialog closes itself after
 * the press.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

class OkDismissListener implements DialogInterface.OnClickListener {
    final DialogFactory dialogFactory;
    OkDismissListener(DialogFactory dialogFactory) {
        this.dialogFactory = dialogFactory;
    }
	public void onClick(DialogInterface dialog, int which) {
	}
}
