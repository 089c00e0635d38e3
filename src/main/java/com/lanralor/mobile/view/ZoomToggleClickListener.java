/*
 * Holds the WorkOrderMapActivity given at construction. Which zoom mode follows the current one is
 * decided entirely by cycleZoomMode.
 */
package com.lanralor.mobile.view;

import android.view.View;

/**
 * Forwards every click to cycleZoomMode; the clicked view is ignored.
 */
class ZoomToggleClickListener implements View.OnClickListener
{
    final WorkOrderMapActivity activity;

    ZoomToggleClickListener(WorkOrderMapActivity workOrderMapActivity)
    {
        this.activity = workOrderMapActivity;
    }

    @Override
    public void onClick(View v)
    {
        this.activity.cycleZoomMode();
    }
}
