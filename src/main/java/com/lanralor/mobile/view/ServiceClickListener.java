/*
 * Per-row click handler for the work order details screen. Each service row gets its own instance,
 * carrying that row's flag, name, instructions and row id as captured when the row was built.
 * Because these are final fields, later changes to the underlying data do not reach an existing
 * listener, and the row needs a new listener to see them.
 */
package com.lanralor.mobile.view;

import android.view.View;

/**
 * The flag picks one action per click. False starts the camera with the service name and
 * instructions; true opens the service by its row id. The other arguments are ignored.
 */
class ServiceClickListener implements View.OnClickListener
{
    private final boolean surveyRequired;
    private final String instructions;
    private final int serviceRowId;
    private final String serviceName;
    final WorkOrderDetailsActivity activity;

    ServiceClickListener(WorkOrderDetailsActivity workOrderDetailsActivity, boolean surveyRequired, String serviceName, String instructions, int serviceRowId)
    {
        activity = workOrderDetailsActivity;
        this.surveyRequired = surveyRequired;
        this.serviceName = serviceName;
        this.instructions = instructions;
        this.serviceRowId = serviceRowId;
    }

    @Override
    public void onClick(View view)
    {
        if (!surveyRequired)
        {
            this.activity.startCamera(this.serviceName, this.instructions);
        }
        else
        {
            this.activity.openService(this.serviceRowId);
        }
    }
}
