/*
 * Single callback that signals a finished sync and carries no result.
 */
package com.lanralor.customer.api;

public interface SyncCompleteListener {
	public void onSyncComplete();
}
