package com.lanralor.mobile;

import android.content.DialogInterface;

/**
 * Clicking "OK" for a no-op dialog does nothing
 *
 */
class LoginNoOpListener implements DialogInterface.OnClickListener {

    /**
     * AlertDialog buttons close the dialog on their own, so an empty handler still dismisses it.
     */
    final LoginActivity activity;

    LoginNoOpListener(final LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Generic callback that defaults to a No OP
     *
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Defaults to doing nothing
    }

}
