/*
 * Passes the picked entry of photoSizes to applyPhotoSize and then closes PIX_SIZE_DIALOG; an
 * out-of-range which throws before either call, leaving the dialog open.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Size picker. which indexes photoSizes, so the shown list must keep that array's order.
 */
class PhotoSizeSelectListener implements DialogInterface.OnClickListener {
   final CameraActivity activity;

   PhotoSizeSelectListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.applyPhotoSize(activity.photoSizes[which]);
      activity.dismissDialog(CameraActivity.PIX_SIZE_DIALOG);
   }
}
