/*
 * Decides on every click from activity.isUserLoggedIn, so a login that finishes between taps
 * changes what the next tap does; no state is kept here.
 */
package com.lanralor.mobile;

import android.view.View;

/**
 * Login button: a logged-in user gets dialog 4 (logout) instead of another login attempt.
 */
class LoginButtonListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginButtonListener(final LoginActivity activity) {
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
