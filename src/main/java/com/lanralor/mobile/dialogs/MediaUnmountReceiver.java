/*
 * Watches storage broadcasts for an UploadMenuController: on unmount it writes a database log
 * entry and has the controller show its SD card dialog (id 1), while a mount broadcast does
 * nothing.
 */
package com.lanralor.mobile.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanralor.mobile.util.DbLogger;

class MediaUnmountReceiver extends BroadcastReceiver {

	final UploadMenuController controller;
	
	MediaUnmountReceiver(UploadMenuController controller) {
		super();
		this.controller = controller;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            DbLogger.addLog(controller.activity.getContentResolver(), "SD Card Unmounted, exiting application.");
            controller.showDialog(1);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
        }
    }
}
