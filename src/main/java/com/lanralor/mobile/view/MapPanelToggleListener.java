/*
 * Click handler that toggles the map activity's mapBar. Only GONE becomes VISIBLE; any other
 * state, INVISIBLE included, becomes GONE, so a second click shows the bar again.
 */
package com.lanralor.mobile.view;

import android.view.View;

class MapPanelToggleListener implements View.OnClickListener
{
    final WorkOrderMapActivity activity;

    MapPanelToggleListener(WorkOrderMapActivity workOrderMapActivity)
    {
        activity = workOrderMapActivity;
    }

    @Override
    public void onClick(View v)
    {
        if (this.activity.mapBar.getVisibility() == View.GONE)
        {
            this.activity.mapBar.setVisibility(View.VISIBLE);
        }
        else
        {
            this.activity.mapBar.setVisibility(View.GONE);
        }
    }

}
