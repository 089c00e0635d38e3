/*
 * Broadcast receiver that asks the LoginActivity to attempt a login for every intent it receives;
 * the intent's contents are ignored.
 */
package com.lanralor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LoginReceiver extends BroadcastReceiver {

    final LoginActivity activity;

    LoginReceiver(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context broadcastContext,
        final Intent broadcastedIntent) {
        activity.attemptLogin();
    }

}
