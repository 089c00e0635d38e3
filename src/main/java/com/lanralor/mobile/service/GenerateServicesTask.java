/*
 * Background job that fills the provider tables with test data: one work order row inserted on its
 * own, then a batch of service rows that all point at it. execute() runs doInBackground on a
 * worker thread, and it reaches createDebugServices through runDebugWork. publishProgress hands
 * each index to onProgressUpdate on the UI thread, and onPostExecute tells the listener when the
 * insert is done. The count, context and listener are fixed by the constructor, so one instance
 * serves one run.
 */
package com.lanralor.mobile.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.dialogs.LanralorController;

import java.util.UUID;

/**
 * Creates one debug work order and the requested number of debug services for it
 * in a separate thread. The services are inserted into the database at once, and
 * progress is reported for each service created.
 * 
 * This task is intended for debugging performance. 
 */
public class GenerateServicesTask extends AsyncTask<String, Integer, Void> {

	/**
	 * Set once in the constructor and used for all provider inserts and preference reads.
	 */
	private Context context = null;
	/**
	 * Number of service rows to build. Values below 1 end the run with no inserts, but
	 * onPostExecute still tells the listener that the run finished.
	 */
	private int count = 0;
	private SharedPreferences preferences;
	private LanralorController helper;
	private ServicesGenerationListener listener;
	
	/**
	 * count is the number of services created under the single debug work order.
	 */
	public GenerateServicesTask(Context context, int count, ServicesGenerationListener listener) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.helper = new LanralorController(this.context);
		this.count = count;
		this.listener = listener;
	}
	
	//inserts a debug work order and returns its id
	private String createDebugWorkOrder() {
		Long time = System.currentTimeMillis();
		// The random UUID suffix keeps repeated runs from colliding, and the same string is also
		// stored as workOrderNumber.
		String workOrderId = "Debug-" + UUID.randomUUID().toString();
		
	    ContentValues contentValues = new ContentValues();
		contentValues.put("city", "Round Rock");
		contentValues.put("address1","110 E Main St.");
		contentValues.put("state", "TX");
		contentValues.put("zip", "78681");
		contentValues.put("workOrderId", workOrderId);
		contentValues.put("workOrderNumber", workOrderId);
		contentValues.put("status", "New");
		contentValues.put("status", "Ad Hoc");
		contentValues.put("dueDate", 0);
		contentValues.put("serviceSearch", "DEBUGGING");
		// Looked up on the worker thread, so the work order is owned by whoever is signed in when
		// the task runs, not when it was created.
		contentValues.put("owningUser", UserInfo.getInstance(context).userName);
		
		context.getContentResolver().insert(WorkOrderProvider.contentUri,contentValues);
		return workOrderId;
	}

	
	//inserts the given number of services into service table
	private void createDebugServices(int numOfServices) {
		// A count below 1 creates nothing, not even the work order.
		if (numOfServices < 1) {
			return;
		}
		ContentValues serviceValues[] = new ContentValues[numOfServices];
		
		// The work order is inserted on its own first so every service row can carry its id, which
		// also serves as workOrderNumber.
		String workOrderId = createDebugWorkOrder();
		for (int i = 0; i < numOfServices; i++) {
			// Progress is the zero-based index published before each row is built, so the last
			// report is count minus 1.
			this.publishProgress(i);
			String serviceId = "Debug-Service-" + UUID.randomUUID().toString();
			serviceValues[i] = new ContentValues();
			serviceValues[i].put("workOrderId", workOrderId);
			serviceValues[i].put("workOrderNumber", workOrderId);
			serviceValues[i].put("serviceId", serviceId);
			serviceValues[i].put("serviceName", serviceId);
			serviceValues[i].put("status", "Ad Hoc");
		}
		// All service rows reach the provider in one bulkInsert call after the loop.
		context.getContentResolver().bulkInsert(ServiceProvider.contentUri, serviceValues);
	}

	/**
	 * Called from doInBackground on the worker thread. The varargs strings passed to execute() are
	 * ignored, and the count given to the constructor is used instead.
	 */
	protected Void runDebugWork(String... strings) {
		createDebugServices(count);
		return null;
	}
	
	/**
	 * Runs on the UI thread once doInBackground has returned.
	 */
	protected void notifyFinished(Void result) {
		listener.onServicesGenerationDone();
	}
	
	/**
	 * Runs on the UI thread. Only the first value is read, because publishProgress here always
	 * passes a single index.
	 */
	protected void notifyProgress(Integer... values) {
		// values[0] is the index passed to publishProgress.
		listener.onServicesGenerationProgress(values[0]);
		super.onProgressUpdate(values);
	}
	
	// boiler plate code for AsyncTask
	protected Void doInBackground(String... strings) {
		// Each AsyncTask hook here only forwards to the named method above and keeps the thread it
		// runs on: the worker thread for doInBackground, the UI thread for the other two.
		return runDebugWork(strings);
	}
	
	/**
	 * AsyncTask skips onPostExecute when the task was cancelled, so in that case the listener
	 * never hears that the run completed.
	 */
	protected void onPostExecute(Void result) {
		notifyFinished(result);
	}
	
	protected void onProgressUpdate(Integer... values) {
		notifyProgress(values);
	}
}
