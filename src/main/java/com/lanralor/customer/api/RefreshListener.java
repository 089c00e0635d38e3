package com.lanralor.customer.api;

/**
 * Listener of the work order, survey template and survey answer tasks.
 */
public interface RefreshListener extends SyncCompleteListener, ProgressListener {
	/** Survey templates are loaded; error is an error message or null. */
	public void onSurveyTemplatesLoaded(String error);

	/** Survey answers are loaded; error is an error message or null. */
	public void onSurveyAnswersLoaded(String error);
}
