/*
 * Shutter callback bound to a CameraDelegate; onShutter is empty, so the shutter moment triggers
 * nothing.
 */
package com.lanralor.mobile;

import android.hardware.Camera;

public class CameraShutterCallback implements Camera.ShutterCallback {

    final CameraDelegate delegate;

    public CameraShutterCallback(final CameraDelegate base) {
        this.delegate = base;
    }

    @Override
    public void onShutter() {
    }
}
