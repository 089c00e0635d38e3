package com.lanralor.mobile;

import android.content.Intent;
import android.view.View;

import com.lanralor.customer.view.WorkOrderActivity;

/**
 * Opens the work order screen, but only for a logged-in user.
 */
class WorkOrderClickListener implements View.OnClickListener {

    final LoginActivity activity;

    WorkOrderClickListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // A user who is not logged in gets no feedback; the click is ignored.
        if (activity.isUserLoggedIn()) {
            activity.startActivity(new Intent(activity.getApplicationContext(),
                WorkOrderActivity.class));
        }
    }

}
