/*
 * Callback interface that receives one message string per call.
 */
package com.lanralor.mobile.service;

public interface MessageCallback {
	public void onMessage(String message);
}
