/*
 * Holds the WorkOrderMapActivity passed at construction. What the provider settings dialog shows
 * and does is decided entirely in that activity.
 */
package com.lanralor.mobile.view;

import android.view.View;

/**
 * Forwards every click to showProviderSettingsDialog; the clicked view is ignored.
 */
class ProviderSettingsClickListener implements View.OnClickListener
{
    final WorkOrderMapActivity activity;

    ProviderSettingsClickListener(WorkOrderMapActivity workOrderMapActivity)
    {
        this.activity = workOrderMapActivity;
    }

    @Override
    public void onClick(View v)
    {
        this.activity.showProviderSettingsDialog();
    }
}
