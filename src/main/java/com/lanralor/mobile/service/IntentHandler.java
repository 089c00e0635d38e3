package com.lanralor.mobile.service;

import android.content.Intent;

/**
 * Handler for intents routed through UploadService. 
 */
public interface IntentHandler {
	/**
	 * Each method takes an intent routed through UploadService.
	 */
	public void handleFirst(Intent intent);
	public void handleSecond(Intent intent);
}
