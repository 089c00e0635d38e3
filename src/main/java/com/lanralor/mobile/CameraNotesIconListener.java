package com.lanralor.mobile;

import android.view.View;

class CameraNotesIconListener implements View.OnClickListener {
    final CameraActivity activity;

    CameraNotesIconListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    /**
     * Branches on the info-dialog flag. The early return makes the two calls, with codes 14 and 5,
     * mutually exclusive.
     */
    @Override
    public void onClick(View view) {
        if (this.activity.helpMode) {
            this.activity.showHelp(14);
            return;
        }
        this.activity.showSupportDialog(5);
    }
}
