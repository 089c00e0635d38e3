/*
 * Posted five minutes after updates start; calls resume to move the manager from unthrottled
 * updates to its stored throttle.
 */
package com.lanralor.mobile.service;

import android.util.Log;

class RestartTask implements Runnable {
	final BasicLocationManager manager;
	
	RestartTask(BasicLocationManager manager) {
		this.manager = manager;
	}
	
	public void run() {
		manager.resume();
		long tick = System.currentTimeMillis();
		Log.d("BasicLocationManager", "Timer LocManTimer fired at " + tick + ".");
	}
		
}
