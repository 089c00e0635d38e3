package com.lanralor.mobile.service;

/**
 * Implementers receive a start signal and boxed Integer status updates.
 */
public interface LocationCallback2 {
	public void onStatus(Integer status);
	public void onServicesGenerationDone();
}
