/*
 * Clears the delegate's capturing flag when an autofocus cycle ends, whether focus succeeded or
 * not.
 */
package com.lanralor.mobile;

import android.hardware.Camera;

class CameraAutoFocusCallback implements Camera.AutoFocusCallback {

    final CameraDelegate delegate;

    CameraAutoFocusCallback(final CameraDelegate base) {
        this.delegate = base;
    }

    @Override
    public void onAutoFocus(final boolean success, final Camera camera) {
        delegate.capturing = false;
    }

}
