/*
 * Ignores which button was pressed and calls workOrderLookup.hasQrScanner on every click, so the
 * check is made at click time rather than when the listener is created.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Starts the QR scanner only when the activity's work order lookup reports ready. Otherwise the
 * click does nothing here.
 */
class CameraQrScannerListener implements DialogInterface.OnClickListener {
    final CameraActivity activity;

    CameraQrScannerListener(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean ready = this.activity.workOrderLookup.hasQrScanner();
        if (ready)
            this.activity.startQrScanner();
    }
}
