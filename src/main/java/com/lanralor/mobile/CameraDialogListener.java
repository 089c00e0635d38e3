/*
 * Receives dialog results for the camera screen and dispatches on the dialog id. Entered text
 * becomes the notes or is parsed into timer settings, and the notes dialog's negative button
 * starts a barcode scan through ZXing's IntentIntegrator. Ids with no case are ignored, and the
 * callbacks not overridden here are inherited from NoOpDialogListener.
 */
package com.lanralor.mobile;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lanralor.mobile.fragment.NoOpDialogListener;

/**
 * Handles text from camera dialogs: MEDIA_ANNOTATE_DLG carries notes, TIMER_DIALOG timer settings.
 */
class CameraDialogListener extends NoOpDialogListener {
   final CameraActivity activity;

   CameraDialogListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onTextEntered(int viewId, String text) {
      switch (viewId) {
      case CameraActivity.MEDIA_ANNOTATE_DLG:
         activity.setNotes(text);
         break;

      case CameraActivity.TIMER_DIALOG:
         // Orientation is initialised before parsing, so it runs even when the text is rejected.
         activity.initCameraOrientation();

         // Timer text has the form "exposures,interval", e.g. "3,10" for 3 shots 10 seconds apart.
         // Non-numbers throw NumberFormatException.
         String[] timerString = text.split(",");
         // String.split drops trailing empty parts, so "3," yields one part and is rejected, and
         // "3,10,5" is rejected with "3 arguments received, 2 expected".
         if (timerString.length == 2) {
            // If the second number fails to parse, timerExposures has already changed while
            // timerEnabled and the display stay as they were.
            activity.timerExposures = Integer.parseInt(timerString[0]);
            activity.timerInterval = Integer.parseInt(timerString[1]);
            activity.timerEnabled = true;
            activity.updateTimerDisplay();
         } else {
            throw new IllegalArgumentException(timerString.length
                  + " arguments received, 2 expected");
         }
         break;

      default:
         break;
      }
   }

   @Override
   public void onNegative(int viewId) {
      switch (viewId) {
      case CameraActivity.MEDIA_ANNOTATE_DLG:
         // initiateScan starts the scanner activity for a result, which comes back through the
         // activity's onActivityResult.
         IntentIntegrator integrator = new IntentIntegrator(activity);
         integrator.initiateScan();
         break;

      default:
         break;
      }
   }
}
