package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Size picker. which indexes previewSizes, so the shown list must keep that array's order.
 */
class PhotoSizeSelectListener implements DialogInterface.OnClickListener {
   final CameraActivity activity;

   PhotoSizeSelectListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(android.content.DialogInterface dialog, int which) {
      activity.applyPreviewSize(activity.previewSizes[which]);
      activity.dismissDialog(11);
   }
}
