/*
 * Connects a menu activity to the upload service and location tracking. The constructor reads the
 * API base URL, API key and OEM code from default preferences once and makes a DialogFactory.
 * startUpload then starts the upload service, checks the SD card, registers the unmount receiver
 * and points the certified location manager at the work order. stopUpdates unregisters that
 * receiver and stops the location manager, so it belongs after startUpload.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.GpsTrackingManager;
import com.lanralor.mobile.service.LocationCallback;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.SdIdentity;

/**
 * 
 * This class exists to act as a controller between a menu activity,
 * and the ongoing tracking and upload service.
 *
 */
public class UploadMenuController implements LocationCallback {

	Activity activity = null;
	
	private DialogFactory dialogs = null;
	
	private TextView		statusView = null;

	private WorkOrder		workOrder = null;
	
	String				apiBaseUrl;
	String				apiKey;
	String 				oemCode;
	private SharedPreferences	prefs;
	
	public UploadMenuController(Activity hostActivity) {
		activity = hostActivity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		apiBaseUrl = prefs.getString(ConfigKey.web_api_base_url.toString(), null);
		apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
		dialogs = new DialogFactory(activity);
	}

	// Method that calls the dialogs you need
	void showDialog(int id) {
		// Id 1 maps to the SD card dialog, 2 to factory dialog 10 and 3 to the SD change dialog;
		// other ids show nothing.
		switch(id) {
			case 1:
				Dialog sdCardDialog = dialogs.createDialog(DialogFactory.DIALOG_SD_CARD, activity);
				sdCardDialog.show();
				break;
			case 2:
				Dialog d10 = dialogs.createDialog(10, activity);
				d10.show();
				break;
			case 3:
				Dialog sdChangeDialog = dialogs.createDialog(DialogFactory.DIALOG_SD_CHANGE, activity);
				sdChangeDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Built while fields are set up; it reads controller.activity only when a broadcast arrives,
	 * after the constructor has set it.
	 */
	private MediaUnmountReceiver mediaReceiver = new MediaUnmountReceiver(this);

	/**
	 * The state goes to UploadService under pauseAction; startUpload sends true when the SD card
	 * fails verification.
	 */
	private void sendUploadState(Boolean state) {
		Intent pauseIntent = new Intent(UploadService.checkUploadsAction);
		pauseIntent.putExtra(UploadService.pauseAction, state);
		activity.sendBroadcast(pauseIntent);
	}
	
	/**
	 * Call only after startUpload: Android throws IllegalArgumentException when unregistering a
	 * receiver that is not registered.
	 */
	public void stopUpdates() {
		if (mediaReceiver != null) {
			activity.unregisterReceiver(mediaReceiver);
		}
		
		CertifiedLocationManager.getInstance(activity.getApplicationContext()).stop();
	}

	// ====================== IMPLEMENTING LOCATION CALLBACK =======================
	@Override 
	public void onLocationChanged(Location location) {
		if (statusView != null) {
			CertifiedLocationManager manager =  CertifiedLocationManager.getInstance(activity.getApplicationContext());
			manager.updateStatusView(activity.getApplicationContext(), statusView);
		}
	}

	public void startUpload(WorkOrder order) {
		// Setup Tracking Task Parameters
		workOrder = order;
		
		// Starts the upload service
		Intent intent = new Intent(activity.getPackageName() + ".UPLOAD_SERVICE");
		intent.setPackage(activity.getPackageName());
		intent.putExtra("LANRALOR_OEM_CODE", oemCode);
		activity.startService(intent);
		
	    // ===============DETECTS THE STATE OF THE SD CARD ==================
		String sdState = android.os.Environment.getExternalStorageState();
		// A card that is not mounted gets the SD card dialog unless the activity is finishing; a
		// mounted card that fails SdIdentity verification pauses uploads before the SD change
		// dialog shows.
		if(sdState.compareTo(android.os.Environment.MEDIA_MOUNTED) != 0) {
			if(!activity.isFinishing()) showDialog(1);
		} else {
			boolean verified = SdIdentity.verifySdId(activity.getApplicationContext());
			if(!verified) {
				sendUploadState(true);
				showDialog(3);
			}
		}
	    IntentFilter filter = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
	    // Media broadcasts carry a file data URI, so the filter needs the file scheme to match
	    // them.
	    filter.addDataScheme("file");
	    activity.registerReceiver(mediaReceiver, new IntentFilter(filter));

	    // Tells the location backend the target location
	    CertifiedLocationManager manager = CertifiedLocationManager.getInstance(activity.getApplicationContext());
	    manager.setListener(this);
		
	    // A null work order clears any target set earlier.
	    if(workOrder!=null) {
	    	manager.setTargetLocation(workOrder.location);	
	    } else {
	    	manager.setTargetLocation(null);
	    }

	    GpsTrackingManager.getInstance(activity.getApplicationContext()).setTrackingGroup(null);
	}

}
