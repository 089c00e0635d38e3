/*
 * Handles the mark-complete button. When the confirmation preference is on, it asks the details
 * activity to show confirm dialog 1; otherwise it completes the work order at once through
 * markComplete.
 */
package com.lanralor.mobile.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.lanralor.mobile.model.ConfigKey;

class MarkCompleteClickListener implements View.OnClickListener
{
    final WorkOrderDetailsActivity activity;

    MarkCompleteClickListener(WorkOrderDetailsActivity workOrderDetailsActivity)
    {
        this.activity = workOrderDetailsActivity;
    }

    @Override
    public void onClick(View view)
    {
        boolean showConfirm = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());

        // Confirmation is on when the preference is unset. WorkOrderDialogListener handles
        // positive code 1 with the same markComplete call.
        if (prefs.getBoolean(ConfigKey.mark_complete_confirmation.toString(), showConfirm))
        {
            // A finishing activity gets no dialog, so the tap then does nothing.
            if (!this.activity.isFinishing())
            {
                this.activity.showConfirmDialog(1);
            }
        }
        else
        {
            this.activity.markComplete();
        }

    }
}
