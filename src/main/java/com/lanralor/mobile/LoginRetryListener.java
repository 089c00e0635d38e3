package com.lanralor.mobile;

import android.view.View;

/**
 * Retry button: a logged-in user gets dialog 4 instead of another login attempt.
 */
class LoginRetryListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginRetryListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        if (activity.isUserLoggedIn()) {
            activity.showLoginDialog(4);
        } else {
            activity.attemptLogin();
        }
    }
}
