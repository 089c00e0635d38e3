/*
 * Dialog button handler that opens the system location settings screen from the map activity,
 * whichever button was pressed, since the which argument is not checked.
 */
package com.lanralor.mobile.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener
{
    final WorkOrderMapActivity activity;

    LocationSettingsListener(WorkOrderMapActivity workOrderMapActivity)
    {
        this.activity = workOrderMapActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

}
