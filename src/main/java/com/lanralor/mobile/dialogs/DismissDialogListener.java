/*
 * Dialog button handler that explicitly dismisses the dialog it was clicked on; the factory
 * reference is stored but unused.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;

    DismissDialogListener(DialogFactory dialogFactory) {
        this.owner = dialogFactory;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
