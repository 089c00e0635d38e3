package com.lanralor.mobile.service;

//---network state (if connectivity changes, this changes too)
public enum NetworkState {
	/**
	 * ConnectivityReceiver only ever sets CONNECTED or NOT_CONNECTED.
	 */
	UNKNOWN, 
	CONNECTED, 
	NOT_CONNECTED
}
