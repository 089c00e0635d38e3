/*
 * Applies the picked focus mode to the camera manager, refreshes the focus icon and closes
 * FOCUS_MODE_DIALOG, in that order; an index past the end of focusModes throws before anything
 * changes.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Focus mode picker. which indexes focusModes, so the shown list must keep that array's order.
 */
class FocusModeSelectListener implements DialogInterface.OnClickListener {
   final CameraActivity activity;

   FocusModeSelectListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      String mode = activity.focusModes[which];

      activity.cameraManager.setFocusMode(mode);
      activity.updateFocusIcon();
      activity.dismissDialog(CameraActivity.FOCUS_MODE_DIALOG);
   }
}
