package com.lanralor.mobile.service;

import android.content.Intent;

/**
 * Handler for intents routed through UploadService. 
 */
public interface IntentHandler {
	/**
	 * onPingSuccess takes a PING_SUCCESS broadcast, onServiceStatus a SERVICE_STATUS broadcast.
	 */
	public void onPingSuccess(Intent intent);
	public void onServiceStatus(Intent intent);
}
