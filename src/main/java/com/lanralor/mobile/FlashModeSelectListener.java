/*
 * Applies the picked flash mode to the camera manager, refreshes the flash icon and closes
 * FLASH_MODE_DIALOG, in that order; an index past the end of flashModes throws before anything
 * changes.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Flash mode picker. which indexes flashModes, so the shown list must keep that array's order.
 */
class FlashModeSelectListener implements DialogInterface.OnClickListener {
   final CameraActivity activity;

   FlashModeSelectListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      String mode = activity.flashModes[which];

      activity.cameraManager.setFlashMode(mode);
      activity.updateFlashIcon();
      activity.dismissDialog(CameraActivity.FLASH_MODE_DIALOG);
   }
}
