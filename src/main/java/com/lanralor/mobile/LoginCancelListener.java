/*
 * When a login dialog is cancelled, sends the user back home by calling returnToHome(true) on the
 * activity.
 */
package com.lanralor.mobile;

import android.content.DialogInterface;

class LoginCancelListener implements DialogInterface.OnCancelListener {

    final LoginActivity activity;

    LoginCancelListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.returnToHome(true);
    }

}
