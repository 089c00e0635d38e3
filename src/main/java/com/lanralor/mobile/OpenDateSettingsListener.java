/*
 * Dialog button handler that opens the system date and time settings screen from the camera
 * activity and asks for a result back under request code 3.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;
import android.content.Intent;

class OpenDateSettingsListener implements DialogInterface.OnClickListener {
    final CameraActivity activity;

    OpenDateSettingsListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.startActivityForResult(new Intent("android.settings.DATE_SETTINGS"), 3);
    }
}
