/*
 * Dialog button handler that tries to open the developer options screen, falls back to a second
 * intent action, and finally shows a toast telling the user where to go by hand.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

class OpenDevSettingsListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    OpenDevSettingsListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // startActivity throws when no activity handles the action, and that exception is what
            // sends control to the fallback.
            this.activity.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        } catch (Exception e) {
            try {
                // The second attempt uses an action string prefixed with the settings package name
                // instead of the android.settings prefix.
                this.activity.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
            } catch (Exception ex) {
                // If neither screen launches, a short toast asks the user to navigate there by
                // hand.
                Toast.makeText(this.activity.getApplicationContext(),
                        "Please exit the application and navigate to Settings->Applications->Developmment.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
