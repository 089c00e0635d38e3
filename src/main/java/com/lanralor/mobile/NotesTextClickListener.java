package com.lanralor.mobile;

import android.view.View;

/**
 * Always opens capture dialog 5, with no info-mode check.
 */
class NotesTextClickListener implements View.OnClickListener {
   final CameraActivity activity;

   NotesTextClickListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      activity.showSupportDialog(5);
   }
}
