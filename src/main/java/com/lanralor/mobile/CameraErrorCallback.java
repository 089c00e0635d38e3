package com.lanralor.mobile;

import android.hardware.Camera;
import android.util.Log;

import com.lanralor.mobile.util.DbLogger;

/**
 * Camera error callback class
 */
class CameraErrorCallback implements Camera.ErrorCallback {

    final CameraDelegate delegate;

    /**
     * Create a new error callback for the given delegate
     * @param base CameraDelegate instance
     */
    CameraErrorCallback(final CameraDelegate base) {
        this.delegate = base;
    }

    /**
     * Log error and put capturing flag to false
     * @param error error int code
     * @param camera android hardware camera instance
     */
    @Override
    public void onError(final int error, final Camera camera) {
        final String message = "Camera error code: " + error;
        // Every error code goes to both logcat and the DbLogger database log.
        Log.e("CameraDelegate", message);
        // Needs the delegate's context to be set to reach a content resolver.
        DbLogger.addLog(delegate.context.getContentResolver(), message);
        // Any error code clears capturing, as autofocus and preview frames also do.
        delegate.capturing = false;
    }

}
