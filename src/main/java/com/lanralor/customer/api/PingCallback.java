/*
 * Callback that receives whether the server ping got HTTP 200.
 */
package com.lanralor.customer.api;

public interface PingCallback {
	public void onPingResult(Boolean result);
}
