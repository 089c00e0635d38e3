/*
 * Opens MEDIA_ANNOTATE_DLG through showSupportDialog, the same call CameraNotesIconListener makes
 * outside help mode, so both routes reach the same notes dialog.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * Always opens the notes dialog, with no help-mode check.
 */
class NotesTextClickListener implements View.OnClickListener {
   final CameraActivity activity;

   NotesTextClickListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      activity.showSupportDialog(CameraActivity.MEDIA_ANNOTATE_DLG);
   }
}
