package com.lanralor.mobile;

import android.view.View;

/**
 * Toggles between closing dialog 3 and showing dialog 10, based on infoDialogShown.
 */
class CameraButtonListener implements android.view.View.OnClickListener {

    final CameraActivity cameraActivity;

    CameraButtonListener(final CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(final View v) {
        // This listener only reads the flag and never sets it.
        if (cameraActivity.infoDialogShown) {
            cameraActivity.closeDialog(3);
        } else {
            cameraActivity.showDialog(10);
        }
    }
}
