/*
 * Callback interface that receives a single string result.
 */
package com.lanralor.mobile.tasks;

public interface StatusListener {
	public void onStatus(String result);
}
