/*
 * Callback for the end of an upload purge, taking no arguments.
 */
package com.lanralor.mobile.service;

public interface PurgeListener {
	public void onPurgeDone();
}
