/*
 * Dialog click handler that closes the dialog for any button; onClick does not use the stored
 * delegate.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener{

    final CameraDelegate delegate;

    DismissDialogListener(final CameraDelegate base) {
        this.delegate = base;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
