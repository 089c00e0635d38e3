/*
 * Dialog button handler that keeps a reference to the camera activity but never uses it, so a
 * click leaves every field unchanged.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

class CameraAutoTimeIgnoreListener implements DialogInterface.OnClickListener {
    final CameraActivity activity;

    CameraAutoTimeIgnoreListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    /**
     * Empty handler: the button performs no action of its own.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
