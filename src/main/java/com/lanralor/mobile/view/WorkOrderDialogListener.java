package com.lanralor.mobile.view;

import com.lanralor.mobile.fragment.NoOpDialogListener;

class WorkOrderDialogListener extends NoOpDialogListener
{
    final WorkOrderDetailsActivity activity;

    WorkOrderDialogListener(WorkOrderDetailsActivity workOrderDetailsActivity)
    {
        this.activity = workOrderDetailsActivity;
    }

    @Override
    public void onPositive(int requestCode)
    {
        // Code 0 deletes the work order and closes the screen. Code 1 runs
        // markComplete. Other codes do nothing.
        switch (requestCode)
        {
            case 0:
                activity.controller.deleteWorkOrder(activity.workOrderNumber);
                activity.finish();
                break;
            case 1:
                activity.markComplete();
                break;
        }
    }
}
