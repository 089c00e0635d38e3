/*
 * Copies zoom progress reported by the camera into the delegate's zoomLevel and zoomEnabled
 * fields.
 */
package com.lanralor.mobile;

import android.hardware.Camera;

class CameraZoomListener implements Camera.OnZoomChangeListener {

    final CameraDelegate delegate;

    CameraZoomListener(final CameraDelegate base) {
        this.delegate = base;
    }

    @Override
    public void onZoomChange(int curZoomValue,
        boolean stopped,
        Camera camera) {
            delegate.zoomLevel = curZoomValue;
            // zoomEnabled becomes true only when the camera reports the zoom has stopped.
            delegate.zoomEnabled = stopped;
    }

}
