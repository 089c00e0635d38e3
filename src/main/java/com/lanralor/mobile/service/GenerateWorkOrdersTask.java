/*
 * Background job that creates test work orders, each paired with one service row. In the worker
 * loop every service is inserted at once with its own insert call, while the work order rows are
 * collected and written in one bulkInsert after the loop. publishProgress sends each index to the
 * UI thread, and onPostExecute tells the listener the run is over. Because the services are
 * written first, a failure partway through leaves service rows whose work orders were never
 * inserted.
 */
package com.lanralor.mobile.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;

import java.util.UUID;

/**
 * Creates the requested number of debug work orders, each with one debug service,
 * in a separate thread. The work orders are inserted into the database at once,
 * and progress is reported for each work order created.
 * 
 * This class is intended for debugging performance. 
 */
public class GenerateWorkOrdersTask extends AsyncTask<String, Integer, Void> {
	
	private Context context = null;
	/**
	 * Number of work orders to create. Below 1 nothing is inserted, but the listener still hears
	 * completion.
	 */
	private int count = 0;
	private WorkOrdersGenerationListener listener;
	
	// constructor method to initialize task
	public GenerateWorkOrdersTask(Context context, int count, WorkOrdersGenerationListener listener) {
		this.context = context;
		this.count = count;
		this.listener = listener;
	}
	
	/**
	 * Inserts one service row immediately with its own insert call, linked to the given work order
	 * id, and returns the generated service id.
	 */
	private String createDebugService(String workOrderId) {
	    ContentValues contentValues = new ContentValues();
	    // The UUID-based id also serves as serviceName, and the caller copies it, upper-cased,
	    // into the work order's serviceSearch.
	    String serviceId = "Debugging-" + UUID.randomUUID().toString();
		contentValues.put("workOrderId", workOrderId);
		contentValues.put("workOrderNumber", workOrderId);
		contentValues.put("serviceId", serviceId);
		contentValues.put("serviceName", serviceId);
		contentValues.put("status", "Ad Hoc");
		context.getContentResolver().insert(ServiceProvider.contentUri,contentValues);
		return serviceId;
	}
	
	//inserts the given number of work orders into work order table
	private void createDebugWorkOrders(int numOfWorkOrders) {
		// A count below 1 inserts nothing.
		if (numOfWorkOrders < 1) {
			return;
		}
		ContentValues workOrderValues[] = new ContentValues[numOfWorkOrders];
		// Looked up once before the loop, so every work order in the run gets the same owningUser.
		String userName = UserInfo.getInstance(context).userName;
		
		for (int i = 0; i < numOfWorkOrders; i++) {
			// Progress is the zero-based index published before each work order is built.
			this.publishProgress(i);
			workOrderValues[i] = new ContentValues();
			// Generated before the service is inserted, because the service row stores this id as
			// its workOrderId and workOrderNumber.
			String workOrderId = "Debug-" + UUID.randomUUID().toString();
			// Each service is written inside the loop, while the work orders are only written
			// together after the loop.
			String serviceId = createDebugService(workOrderId);
			workOrderValues[i].put("city", "Round Rock");
			workOrderValues[i].put("address1","110 E Main St.");
			workOrderValues[i].put("state", "TX");
			workOrderValues[i].put("zip", "78681");
			workOrderValues[i].put("workOrderId", workOrderId);
			workOrderValues[i].put("workOrderNumber", workOrderId);
			workOrderValues[i].put("status", "New");
			workOrderValues[i].put("status", "Ad Hoc");
			workOrderValues[i].put("dueDate", 0);
			// The upper-cased service id goes into serviceSearch so the work order can be found by
			// its service.
			workOrderValues[i].put("serviceSearch", serviceId.toUpperCase());
			workOrderValues[i].put("owningUser", userName);
			workOrderValues[i].put("status", "Ad Hoc");
			workOrderValues[i].put("dueDate", 0);
		} 
		// Example: a count of 2 gives two single inserts into the service table during the loop,
		// then one bulkInsert of two work order rows here.
		context.getContentResolver().bulkInsert(WorkOrderProvider.contentUri, workOrderValues);
	}

	/**
	 * Worker-thread entry reached from doInBackground. The arguments passed to execute() are
	 * ignored.
	 */
	protected Void runDebugWorkOrders(String... strings) {
		createDebugWorkOrders(count);
		return null;
	}
	
	protected void notifyFinished(Void result) {
		listener.onWorkOrdersGenerationDone();
	}
	
	protected void notifyProgress(Integer... values) {
		// Only values[0] is read, because publishProgress passes one index per call;
		// super.onProgressUpdate is AsyncTask's empty default.
		listener.onWorkOrdersGenerationProgress(values[0]);
		super.onProgressUpdate(values);
	}
	
	// boiler plate code for AsyncTask
	protected Void doInBackground(String... strings) {
		return runDebugWorkOrders(strings);
	}
	
	protected void onPostExecute(Void result) {
		notifyFinished(result);
	}
	
	protected void onProgressUpdate(Integer... values) {
		notifyProgress(values);
	}
}
