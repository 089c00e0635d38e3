/*
 * Runs one step of the camera self-timer. When no exposures remain it hides the countdown,
 * releases the wake lock if held, resets orientation and the exposure count, and re-enables the
 * shutter button; otherwise it starts a countdown of timerInterval seconds that ticks every 100
 * ms.
 */
package com.lanralor.mobile;

import android.view.View;

class CountdownRunnable implements Runnable {
   final CameraActivity activity;

   CountdownRunnable(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      // A value of -1 skips the stop branch, and CountdownTimerTask never decrements -1, so it
      // never reaches this branch; 0 or any other negative stops.
      if (activity.remainingExposures <= 0 && activity.remainingExposures != -1) {
         activity.timerTimeText.setVisibility(View.INVISIBLE);
         if (activity.wakeLock.isHeld()) {
            activity.wakeLock.release();
         }
         activity.initCameraOrientation();
         activity.exposuresTaken = 0;
         activity.timerIdle = true;
         activity.takePicButton.setEnabled(true);
      } else {
         activity.timerTimeText.setVisibility(View.VISIBLE);
         activity.countDownTimer = new CountdownTimerTask(this, activity.timerInterval * 1000, 100);
         activity.countDownTimer.start();
      }
   }
}
