/*
 * Dialog button handler that opens the system memory card settings screen from the given activity;
 * no result is requested and the factory reference is never read.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class OpenMemoryCardSettingsListener implements DialogInterface.OnClickListener {
    final DialogFactory owner;
    private final Activity activity;

    OpenMemoryCardSettingsListener(DialogFactory dialogFactory, Activity activity) {
        this.owner = dialogFactory;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.startActivity(new Intent("android.settings.MEMORY_CARD_SETTINGS"));
    }
}
