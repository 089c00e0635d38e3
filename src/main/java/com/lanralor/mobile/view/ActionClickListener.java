package com.lanralor.mobile.view;

import android.view.View;

/**
 * The flag picks one action per click. False starts the camera with both strings; true opens a
 * service by code. The other arguments are ignored.
 */
class ActionClickListener implements View.OnClickListener
{
    private final boolean useStringAction;
    private final String secondArg;
    private final int code;
    private final String firstArg;
    final WorkOrderDetailsActivity activity;

    ActionClickListener(WorkOrderDetailsActivity workOrderDetailsActivity, boolean showStringAction, String strArg1, String strArg2, int resultCode)
    {
        activity = workOrderDetailsActivity;
        useStringAction = showStringAction;
        firstArg = strArg1;
        secondArg = strArg2;
        code = resultCode;
    }

    @Override
    public void onClick(View view)
    {
        if (!useStringAction)
        {
            this.activity.startCamera(this.firstArg, this.secondArg);
        }
        else
        {
            this.activity.openService(this.code);
        }
    }
}
