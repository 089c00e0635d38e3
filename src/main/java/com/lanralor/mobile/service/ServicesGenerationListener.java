/*
 * Both callbacks run on the UI thread, because GenerateServicesTask calls them from
 * onProgressUpdate and onPostExecute.
 */
package com.lanralor.mobile.service;

/**
 * Receives per-service progress and the completion signal from GenerateServicesTask.
 */
public interface ServicesGenerationListener {
	public void onServicesGenerationProgress(Integer count);
	public void onServicesGenerationDone();
}
