/*
 * Passes each received broadcast on as one call to takePicture on the activity given at
 * construction, so repeated broadcasts each request another picture.
 */
package com.lanralor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Any broadcast this is registered for triggers a picture. The intent's contents are never read.
 */
public class CameraButtonReceiver extends BroadcastReceiver {
   final CameraActivity activity;

   public CameraButtonReceiver(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Take picture
      activity.takePicture();
   }
}
