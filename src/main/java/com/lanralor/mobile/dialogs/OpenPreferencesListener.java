/*
 * Dialog button handler that hands each click back to its DialogFactory together with the activity
 * captured at construction, so openPreferences receives the activity the dialog belongs to.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

class OpenPreferencesListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    OpenPreferencesListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    /**
     * Forwards the activity captured at construction to DialogFactory. The dialog and the button
     * index are ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.openPreferences(this.activity);
    }
}
