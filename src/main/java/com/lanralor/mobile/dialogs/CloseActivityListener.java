/*
 * Dialog button handler that finishes the activity it was built with, closing that screen; the
 * stored factory reference is not used by the click.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

class CloseActivityListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    CloseActivityListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
