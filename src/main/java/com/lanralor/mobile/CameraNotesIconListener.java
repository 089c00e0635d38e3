/*
 * Tap handler that checks helpMode first and returns early after showing help, so
 * showSupportDialog with MEDIA_ANNOTATE_DLG runs only when help mode is off.
 */
package com.lanralor.mobile;

import android.view.View;

class CameraNotesIconListener implements View.OnClickListener {
    final CameraActivity activity;

    CameraNotesIconListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    /**
     * In help mode a tap explains control 14; otherwise it opens the notes dialog.
     */
    @Override
    public void onClick(View view) {
        if (this.activity.helpMode) {
            this.activity.showHelp(14);
            return;
        }
        this.activity.showSupportDialog(CameraActivity.MEDIA_ANNOTATE_DLG);
    }
}
