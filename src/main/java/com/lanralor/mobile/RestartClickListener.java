/*
 * Click handler for the camera screen that reads helpMode on every click, so switching help mode
 * takes effect without registering a new listener.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * Starts the preview again, or shows help 13 while help mode is on.
 */
class RestartClickListener implements View.OnClickListener {
   final CameraActivity activity;

   RestartClickListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      if (activity.helpMode) {
         activity.showHelp(13);
      } else {
         activity.initPreview();
      }
   }
}
