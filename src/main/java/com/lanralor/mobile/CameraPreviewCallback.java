package com.lanralor.mobile;

import android.hardware.Camera;

class CameraPreviewCallback implements Camera.PreviewCallback {

    final CameraDelegate delegate;

    CameraPreviewCallback(final CameraDelegate base) {
        this.delegate = base;
    }

    /**
     * Marks the preview as ready and notifies the listener. On Samsung
     * devices with flash on auto, cycles the flash and focus modes and
     * then restores them.
     *
     * @param data
     *            byte array
     * @param camera
     *            camera
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Both flags are set before the listener and parameter work below, so they change even if
        // that work fails.
        delegate.previewReady = true;
        delegate.capturing = false;

        delegate.photoResultListener.onPictureTaken();
        final Camera.Parameters parameters = delegate.getParameters();
        if (parameters != null) {
            final String currentFlashMode = parameters.getFlashMode();
            // Runs on every frame delivered to this callback, not only the first.
            if (delegate.samsungDevice
                && currentFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                // The original flash and focus modes are read before any change, so the last two
                // calls can put them back.
                final String currentFocusMode = parameters.getFocusMode();
                // Autofocus is cancelled before the focus mode is switched.
                delegate.camera.cancelAutoFocus();
                delegate.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                delegate.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                // The order is torch, off, infinity focus, then the saved flash and focus modes.
                delegate.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                delegate.setFlashMode(currentFlashMode);
                delegate.setFocusMode(currentFocusMode);
            }
        }
    }

}
