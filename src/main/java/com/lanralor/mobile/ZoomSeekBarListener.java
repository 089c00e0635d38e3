/*
 * Passes each seek bar progress value straight to the camera manager as the zoom level, and does
 * nothing when the activity has no camera manager yet.
 */
package com.lanralor.mobile;

import android.widget.SeekBar;

class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final CameraActivity activity;

   ZoomSeekBarListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (activity.cameraManager != null) {
         // Progress goes through unscaled, and changes made in code (fromUser false) also zoom.
         activity.cameraManager.setZoom(progress);
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
      // Starting a drag while help mode is on also brings up help 10.
      if (activity.helpMode) {
         activity.showHelp(10);
      }
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }
}
