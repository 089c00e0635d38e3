/*
 * Picks between two activity calls afresh on every tap from CameraActivity.helpMode, caches
 * nothing, and shows FOCUS_MODE_DIALOG through showDialog.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * Shows help 3 in help mode, otherwise the focus mode dialog.
 */
class CameraFocusIconListener implements View.OnClickListener {

    final CameraActivity cameraActivity;

    CameraFocusIconListener(final CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(final View v) {
        // This listener only reads the flag and never sets it.
        if (cameraActivity.helpMode) {
            cameraActivity.showHelp(3);
        } else {
            cameraActivity.showDialog(CameraActivity.FOCUS_MODE_DIALOG);
        }
    }
}
