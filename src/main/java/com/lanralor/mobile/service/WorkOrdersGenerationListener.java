/*
 * GenerateWorkOrdersTask calls both methods on the UI thread, from onProgressUpdate and
 * onPostExecute.
 */
package com.lanralor.mobile.service;

/**
 * Receives per-work-order progress and the completion signal from GenerateWorkOrdersTask.
 */
public interface WorkOrdersGenerationListener {
	public void onWorkOrdersGenerationDone();
	public void onWorkOrdersGenerationProgress(Integer count);
}
