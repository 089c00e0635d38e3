/*
 * Turns command broadcasts into calls on UploadService. It can reset failed uploads, clear failed
 * URLs, handle server errors, queue geocoding, stop the service, track charging state, or pause
 * and resume before an upload check. Branches are tried in order and at most one runs per intent,
 * acting on the service's state and the uploads table through the content resolver.
 */
package com.lanralor.mobile.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.lanralor.mobile.db.UploadsProvider;

public class UploadCommandReceiver extends BroadcastReceiver {
	final UploadService service;
    public UploadCommandReceiver(UploadService service) {
        super();
        this.service = service;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i("PrvUploadService", "UploadServiceBroadcastReceiver onReceive");
        Bundle extras = intent.getExtras();

        // This action is matched ignoring case, unlike the other actions below.
        if (intent.getAction().equalsIgnoreCase(UploadService.restartAllFailedAction)) {
        	ContentResolver resolver = service.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("failureCount",0);
            // With a null selection this resets the failure count on every row, not only the
            // failed ones.
            resolver.update(UploadsProvider.contentUri,values,null,null);
            // Failed rows also go back to PENDING_UPLOAD, so the upload check picks them again.
            values.put("uploadStatus", "PENDING_UPLOAD");
            resolver.update(UploadsProvider.contentUri, values, "uploadStatus=? OR uploadStatus=?", new String[] {"UPLOAD_ERROR", "VERSION"});
        	service.setPaused(false);
        	service.checkUploads();
        } else
        
        // User intent to retry failed uploads - clearing server failures
        if(intent.getAction().equals(UploadService.retryFailedAction)) {
        	// Clearing the failed URL set lets the following upload check try those servers again.
        	service.failedUploadUrls.clear();
        	service.checkUploads();
    		
    	} else

    	// Handling a web service error
    	if(intent.getAction().equals(UploadService.webServiceErrorAction)) {
        	service.handleServerError();

        	
    	} else 
    	
    	// Geo Coding
    	if(intent.getAction().equals(UploadService.geocodeAddressAction) && extras != null) {
    		// Only reached when extras are present; a geocode intent without extras falls through
    		// the remaining checks and is ignored.
    		String address = extras.getString("address");
    		String successUri = extras.getString("updateUri");
    		service.geocodeQueue.add(new GeocodeRequest(service, address, successUri));
    		service.startGeocoding();
    		
        // Shutting down the service
        } else if(intent.getAction().equals(UploadService.stopServiceAction)) {
        	service.stopSelfNow();
        	
        // Charging States
        } else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
        	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        	// Charging or full counts as on charger, while discharging, unknown or a missing extra
        	// (-1) all give false.
        	service.onCharger =  status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                status == BatteryManager.BATTERY_STATUS_FULL; 
    		
        } else if(intent.getAction().equals(UploadService.checkUploadsAction)) {
        	// The count is taken before any pause change, and gives text such as "3 pictures
        	// pending upload".
        	int pendingCount = service.countPendingUploads();
    		String message = pendingCount +
    		" pictures pending upload";        	
        	
        	// The pause key wins over the status key, which wins over ImageUri; whichever applies,
        	// the upload check below runs, even with no extras.
        	if (extras != null) {
	        	if (extras.containsKey(UploadService.pauseAction)){
	        		if(extras.getBoolean(UploadService.pauseAction)==true) {
	        			service.setPaused(true);
	        			service.postNotification("Auto Upload Disabled", message, 1);
	        		} else {
	        			service.setPaused(false);
	        			service.postNotification("Auto Upload Enabled", message, 1);
	        		}
	        	} else if (extras.containsKey(UploadService.uploaderStatusAction)){
	        		service.broadcastStatus();
	            	if (pendingCount > 0) {
	            		// A status request with nothing pending broadcasts status but posts no
	            		// notification.
	            		service.postNotification(message, message, 1);
	            	}
	        	} else if (extras.containsKey("ImageUri")){
	            	if (pendingCount > 0) {
	            		service.postNotification(message, message, 1);
	            	}
	        	} 
        	}
        	service.checkUploads();
        } 
   
	}
}
