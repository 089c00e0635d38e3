/*
 * Counts down one self-timer interval, showing the time left as MM:SS on the activity's timer
 * text. When the interval ends it shows 00:00 and takes a photo with the activity's picture
 * metadata. It then counts the exposure and writes the taken/total counter.
 */
package com.lanralor.mobile;

import android.os.CountDownTimer;
import android.view.View;

import java.util.concurrent.TimeUnit;

class CountdownTimerTask extends CountDownTimer {
   final CountdownRunnable parent;

   CountdownTimerTask(CountdownRunnable parent, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      this.parent = parent;
   }

   @Override
   public void onFinish() {
      parent.activity.timerTimeText.setText(String.format("%02d", 0)
            + ":" + String.format("%02d", 0));
      parent.activity.cameraManager.takePhoto(parent.activity.picMetaData);
      // -1 is left unchanged so that CountdownRunnable never sees it reach zero.
      if (parent.activity.remainingExposures != -1) {
         parent.activity.remainingExposures--;
      }
      parent.activity.exposuresTaken++;
      parent.activity.timerCounterText.setText(parent.activity.exposuresTaken + "/" + parent.activity.timerText);
      parent.activity.timerTimeText.setVisibility(View.VISIBLE);
      parent.activity.handler.removeCallbacks(parent.activity.timerRunnable);
   }

   @Override
   public void onTick(long millisUntilFinished) {
      // Example: 125000 ms left gives 125 s, which shows as 02:05; toSeconds truncates, so 999 ms
      // left already shows 00:00.
      long time = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
      long minutes = time / 60l;
      long seconds = time % 60l;
      parent.activity.timerTimeText.setText(String.format("%02d", minutes)
            + ":" + String.format("%02d", seconds));
   }
}
