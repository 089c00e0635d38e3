/*
 * Passes the app's SERVICE_STATUS and PING_SUCCESS broadcasts on to IntentHandler listeners. One
 * lazily created instance registers itself on the context first given to getInstance and keeps the
 * latest intent it received. Each listener gets that intent again as it is added, so a late
 * listener sees the current state without waiting. Dispatch picks onPingSuccess or onServiceStatus
 * by comparing the action with UploadService's constants.
 */
package com.lanralor.mobile.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanralor.mobile.service.IntentHandler;
import com.lanralor.mobile.service.UploadService;

import java.util.HashSet;
import java.util.Iterator;

public class ServiceStatusReceiver extends BroadcastReceiver {
	
	private static ServiceStatusReceiver instance = null;
	/**
	 * Being a set, adding the same handler twice keeps one entry, though addListener still replays
	 * the last intent to it.
	 */
	private HashSet listeners = new HashSet();
	private Intent lastIntent = null;
	
	private ServiceStatusReceiver() {}
	
	public static ServiceStatusReceiver getInstance(Context ctx) {
		if (instance == null) {
			instance = new ServiceStatusReceiver();
			instance.registerReceivers(ctx);
		}
		return instance;
	}
	
	public void addListener(IntentHandler handler) {
		listeners.add(handler);
		if (lastIntent != null) {
			if (lastIntent.getAction().equals(UploadService.pingSuccessAction)) {
				handler.onPingSuccess(lastIntent);
			} else if (lastIntent.getAction().equals(UploadService.serviceStatusAction)) {
				handler.onServiceStatus(lastIntent);
			}
		}		
	}
	
	public void registerReceivers(Context ctx) {
		if (instance != null) {
			try {
				// Both filters are registered on the same receiver instance, for this app's own
				// broadcasts only (Android 14 requires the export flag).
				ctx.registerReceiver(instance, new IntentFilter(ctx.getPackageName()+".SERVICE_STATUS"), Context.RECEIVER_NOT_EXPORTED);
				ctx.registerReceiver(instance, new IntentFilter(ctx.getPackageName()+".PING_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
			} catch (Exception e) {
				// Do Nothing
			}
		}		
	}

	public void removeListener(IntentHandler handler) {
		listeners.remove(handler);		
	}
	
	public void unregisterReceivers(Context ctx) {
		if (instance != null) {
			try {
					ctx.unregisterReceiver(instance);
					ctx.unregisterReceiver(instance);
			} catch (Exception e) {
				// Do nothing
			}
		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Stored before dispatch even with no listeners, so a later addListener can replay it.
		lastIntent = intent;
		if(listeners!=null) {
			if (listeners.size() > 0) {
				Iterator itr = listeners.iterator();
				while (itr.hasNext()) {
					IntentHandler handler = (IntentHandler)itr.next();
					if (intent.getAction().equals(UploadService.pingSuccessAction)) {
						handler.onPingSuccess(intent);
					} else if (intent.getAction().equals(UploadService.serviceStatusAction)) {
						handler.onServiceStatus(intent);
					}
				}
			}
		}	
	}
}
