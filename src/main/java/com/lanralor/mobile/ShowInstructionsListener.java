/*
 * Shows the instructions for the service picked on the first option button. It falls back to a
 * long toast naming the activity's service label when there is no selection, button or service
 * name to use.
 */
package com.lanralor.mobile;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

class ShowInstructionsListener implements View.OnClickListener {
   final CameraActivity activity;

   ShowInstructionsListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      boolean foundInstructions = false;

      if (activity.selectedButtonPositions != null && activity.option1Button != null) {
         // selectedButtonPositions is looked up by the button's index and yields the chosen item
         // position, which then picks the service name out of option1Button.items.
         Integer selection = (Integer) activity.selectedButtonPositions.get(activity.option1Button.index);
         String service = (String) activity.option1Button.items.get(selection);

         // A null or empty service name falls through to the toast.
         if (!TextUtils.isEmpty(service)) {
            activity.updateInstructions(service, true);
            foundInstructions = true;
         }
      }

      if (!foundInstructions) {
         Toast.makeText(activity.getApplicationContext(),
               "Cannot display " + activity.serviceLabel + " instructions.", Toast.LENGTH_LONG).show();
      }
   }
}
