/*
 * Button handler owned by a DialogFactory. A click changes no state here, so whatever the dialog
 * was asking about stays as it was.
 */
package com.lanralor.mobile.dialogs;

import android.content.DialogInterface;

class KeepWorkOrderListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;

    KeepWorkOrderListener(DialogFactory dialogFactory) {
        this.owner = dialogFactory;
    }

    /**
     * Empty handler: the button has no effect beyond the dialog's own behaviour.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
