/*
 * Camera click handler that checks helpMode at click time, so the same button either explains
 * itself or acts, depending on the current mode.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * Takes a picture, or shows help 5 while help mode is on.
 */
class TakePictureClickListener implements View.OnClickListener {
   final CameraActivity activity;

   TakePictureClickListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      if (activity.helpMode) {
         activity.showHelp(5);
      } else {
         activity.takePicture();
      }
   }
}
