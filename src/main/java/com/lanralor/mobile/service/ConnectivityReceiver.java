/*
 * Reacts to connectivity broadcasts by updating UploadService's static network flags. On loss it
 * marks the server disconnected and waits for the network, warning only when uploads are not
 * paused; on restore it checks uploads at once or first starts a server check.
 */
package com.lanralor.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

// Network connectivity receiver

class ConnectivityReceiver extends BroadcastReceiver {
	final UploadService service;
    ConnectivityReceiver(UploadService service) {
		this.service = service;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    	Log.v("LANRALOR_NETWORK","UploadService.onReceive connectivity: " + disconnected);
		if (disconnected) {
			UploadService.serverConnected = false;
			UploadService.connectionState = NetworkState.NOT_CONNECTED;
			UploadService.waitingForNetwork = true;
			if (!UploadService.paused) {
				service.postNotification("Lost network connectivity", "Uploads paused until network is restored.", 1);
			}
		} else {
			UploadService.connectionState = NetworkState.CONNECTED;
			UploadService.waitingForNetwork = false;
			// A server already known to be reachable skips the check; otherwise a server check is
			// started instead of the upload check.
			if (UploadService.serverConnected) {
				service.checkUploads();
    		} else {
    			service.startServerCheck();
    		}
		}
    }
}
