/*
 * Dialog button handler that checks whether the user has stored credentials and shows the
 * factory's dialog with id 4 only when none exist.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanralor.customer.model.UserInfo;

class CheckLicenseListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    CheckLicenseListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The follow-up dialog comes from the static DialogFactory.instance, not from the owner
        // field.
        if (!UserInfo.getInstance(this.activity.getApplicationContext()).hasCredentials())
            DialogFactory.instance.createDialog(4, this.activity).show();
    }
}
