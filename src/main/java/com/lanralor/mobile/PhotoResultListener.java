/*
 * Two callbacks: onPictureTaken carries no data, while onPhotoReady carries a saved flag, a record
 * id, a thumbnail and the JPEG bytes.
 */
package com.lanralor.mobile;

import android.graphics.Bitmap;

/**
 * Photo events for the camera screen; CameraPreviewCallback calls onPictureTaken on the first frame of each preview start.
 */
public interface PhotoResultListener {
    public void onPictureTaken();
    public void onPhotoReady(Boolean saved, long recordID, Bitmap thumbnail, byte[] jpeg);
}
