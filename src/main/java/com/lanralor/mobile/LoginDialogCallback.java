/*
 * Maps dialog button presses and text entry, keyed by dialog id, onto LoginActivity actions; ids
 * without a case do nothing. A positive press on dialog 5 calls returnToHome(false), while a
 * neutral press on the same dialog calls returnToHome(true).
 */
package com.lanralor.mobile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanralor.mobile.fragment.NoOpDialogListener;

class LoginDialogCallback extends NoOpDialogListener {

    final LoginActivity activity;

    LoginDialogCallback(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive(final int id) {
        switch(id) {
        case 3:
            activity.openMarketListing();
            break;
        case 4:
            activity.clearSession();
            break;
        case 5:
            activity.returnToHome(false);
            break;
        default:
            //All other dialogs have no response
        }

    }

    @Override
    public void onNeutral(final int id) {
        switch(id) {
        case 5:
            activity.returnToHome(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onTextEntered(final int id, final String response) {
        switch (id) {
        case 8:
            // TextUtils.isEmpty treats both null and "" as empty. In either case a toast is shown
            // and dialog 8 is reopened, so the prompt repeats until a value is given.
            if (TextUtils.isEmpty(response)) {
                Toast.makeText(activity, "Please enter a value", Toast.LENGTH_SHORT).show();
                activity.showLoginDialog(8);
            } else{
                // \W removes every non-word character before saving, so "Van #2" is stored as
                // "Van2".
                final SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(activity).
                        edit().
                            putString("device_nickname",
                            response.replaceAll("\\W", ""));
                    activity.commitWithRetry(editor);
                // This flag is cleared only after a non-empty nickname has been handed off to be
                // saved.
                activity.nicknamePrompted = false;
            }
            break;
        default:
            break;
        }
    };


}
