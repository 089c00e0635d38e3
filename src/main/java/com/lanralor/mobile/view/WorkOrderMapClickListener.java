/*
 * Opens the work-order map screen on any tap of the details map; the tapped LatLng is not used.
 * The intent is stored in the activity's mapIntent field before putWorkOrderExtras runs, and that
 * call is made only when the work order has a mapLocation.
 */
package com.lanralor.mobile.view;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

class WorkOrderMapClickListener implements com.google.android.gms.maps.GoogleMap.OnMapClickListener
{
    final WorkOrderDetailsActivity activity;

    WorkOrderMapClickListener(WorkOrderDetailsActivity workOrderDetailsActivity)
    {
        this.activity = workOrderDetailsActivity;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        this.activity.mapIntent = new Intent(this.activity, WorkOrderMapActivity.class);
        if (this.activity.workOrder.mapLocation != null)
        {
            this.activity.putWorkOrderExtras();
        }

        this.activity.startActivity(this.activity.mapIntent);
    }
}
