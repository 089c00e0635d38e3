/*
 * Receives running progress counts and a final completion call from upload generation.
 */
package com.lanralor.mobile.service;

public interface UploadsGenerationListener {
	public void onGenerationDone();
	public void onGenerationProgress(Integer count);
}
