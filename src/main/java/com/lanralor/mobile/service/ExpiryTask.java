/*
 * Runs expirationMillis after the last accepted best fix; it clears the manager's bestLocation and
 * passes a null location to the listener.
 */
package com.lanralor.mobile.service;

import android.util.Log;

class ExpiryTask implements Runnable {
	final BasicLocationManager manager;
	
	ExpiryTask(BasicLocationManager manager) {
		this.manager = manager;
	}

	public void run() {
		this.manager.bestLocation = null;
		if (this.manager.listener != null) {
			this.manager.listener.onLocationChanged(null);
		}
		long tick = System.currentTimeMillis();
		Log.d("BasicLocationManager", "Timer LocManTimer fired at " + tick + ".");
	}
	
}
