/*
 * Reports a saved photo's record id, bitmap and JPEG, or an error message.
 */
package com.lanralor.mobile;

import android.graphics.Bitmap;

public interface TimestampCallback {
    public void onPhotoSaved(long recordID, Bitmap photo, byte[] jpeg, String errorMessage);
    public void onPhotoError(String msg);
}
