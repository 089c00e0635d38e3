package com.lanralor.mobile.service;

/**
 * Receives per-work-order progress and the completion signal from DebugServiceTask.
 */
public interface DebugServiceListener {
	public void onServiceCreationDone();
	public void onServiceCreationProgress(Integer count);
}
