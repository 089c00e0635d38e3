/*
 * Holds the login activity and sends every click to its startQrScanner, with no check of login
 * state or help mode.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * Any click on the attached view starts the QR scanner.
 */
class LoginScanListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginScanListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.startQrScanner();
    }
}
