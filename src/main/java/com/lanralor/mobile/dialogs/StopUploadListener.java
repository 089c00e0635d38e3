/*
 * Dialog button handler that stops the app's upload service, reports result code 2 to the calling
 * screen and closes the activity.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class StopUploadListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    StopUploadListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The service intent's action is the package name plus .UPLOAD_SERVICE, and setPackage
        // restricts the match to this app.
        this.activity
                .stopService(new Intent(this.activity.getPackageName() + ".UPLOAD_SERVICE")
                        .setPackage(this.activity.getPackageName()));
        // setResult is called before finish so the caller receives code 2.
        this.activity.setResult(2);
        this.activity.finish();
    }
}
