package com.lanralor.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//---pauses uploads when the SD card is unmounted
class MediaMountReceiver extends BroadcastReceiver {

	final UploadService service;
	/**
	 * Each broadcast acts directly on this service instance.
	 */
	MediaMountReceiver(UploadService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Unmounting pauses uploads and posts a notice; remounting only unpauses, with no notice.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
        	// when media is removed we pause uploads
        	service.setPaused(true);
        	// Uses 2 as the last argument, where connectivity and auto-upload notices use 1.
        	service.postNotification("Pausing Uploads", "SD Card Unmounted", 2);
        	
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // when media gets reconnected uploads resume
            service.setPaused(false);
        }
	}
	
}
