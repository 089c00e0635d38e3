/*
 * Dialog button handler that calls finish on the activity passed in, closing it; the owning
 * factory is recorded but not used.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    FinishOnClickListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
