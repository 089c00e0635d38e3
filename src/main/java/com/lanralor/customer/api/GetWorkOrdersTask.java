/*
 * Downloads the user's work orders and their services and mirrors them into the WorkOrderProvider
 * and ServiceProvider content providers. In the background it posts the credentials and an
 * optional filter (work item ids or work order numbers) as an encoded payload. It then reads a
 * stream of concatenated JSON values: the first is a header with count, errors and auth data, and
 * each later one is a work order with a services array. Existing non-"Ad Hoc" rows are snapshotted
 * first, local unpublished and GPS values are carried onto the fresh copies, rows are
 * bulk-inserted in batches, and the snapshotted rows are deleted afterwards. Progress and the
 * final message, null on success, go to the RefreshListener and a toast on the UI thread.
 */
package com.lanralor.customer.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonStreamParser;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWorkOrdersTask extends AsyncTask<String, Integer, String> {
	private Context context = null;
	private UserInfo account = null;
	private RefreshListener listener = null;

	private AndroidHttpClient httpClient = null;
	private HttpContext httpContext;
	private String userAgent = "LanralorMobile";
	private String apiBaseUrl;
	private String apiKey;
	private String oemCode;
	private String woLabel;
	/**
	 * When non-null, this sends a workItemId array, takes precedence over workOrderNumbers, and
	 * limits the later deletion to the rows of these work orders.
	 */
	private List workItemIds = null;
	/**
	 * Used only when workItemIds is null; the stored rows with a matching number are deleted as
	 * each received order is processed.
	 */
	private List workOrderNumbers = null;

	public GetWorkOrdersTask(Context context, RefreshListener listener,
			UserInfo account, List workItemIds, List workOrderNumbers) {
		woLabel = "Work Order";
		this.context = context;
		this.listener = listener;
		this.account = account;
		this.workItemIds = workItemIds;
		this.workOrderNumbers = workOrderNumbers;
		httpClient = AndroidHttpClient.newInstance(userAgent);
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https",
						SslSupport.getSslSocketFactory(context), 443));

		HttpParams httpParameters = httpClient.getParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		int socketBufferSize = 8192;
		HttpConnectionParams.setSocketBufferSize(httpParameters,
				socketBufferSize);
		httpContext = new BasicHttpContext();
		// This is the same cookie store AuthClient fills at login, so its session cookies are sent
		// with this request.
		httpContext.setAttribute(ClientContext.COOKIE_STORE,
				AuthClient.sharedCookieStore());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		apiBaseUrl = prefs.getString(ConfigKey.web_api_base_url.toString(),
				null);
		apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
		// Used in user messages, lower-cased with an "s" added: "Work Order" becomes "work
		// orders".
		woLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");
	}

	/**
	 * Pending service rows are flushed once the list grows past this, that is at 101 rows.
	 */
	private static final int BATCH_SIZE = 100;


	/**
	 * Copies the rows into an array for one bulkInsert and returns how many rows the provider
	 * reports as written. A shortfall is only logged, so callers' totals can be lower than the
	 * number of rows parsed.
	 */
	private int insertRows(ContentResolver cr, Uri contentUri, ArrayList rows) {
		ContentValues[] cv = new ContentValues[rows.size()];
		rows.toArray(cv);
		int inserted = cr.bulkInsert(contentUri, cv);

		if (inserted != rows.size()) {
			Log.d("LanralorWeApiGetWorkOrdersTask",
					"bulkInsert did not write all rows: " + inserted
							+ " inserted, but " + rows.size()
							+ " were expected.");
		}

		return inserted;
	}

	/**
	 * Snapshots the stored work orders keyed by workOrderId, with the _id kept as a String.
	 * "status IS NULL" is needed because "status!=?" is not true for a NULL status, which would
	 * leave rows with no status out of the snapshot. If two rows share a workOrderId, the one read
	 * last wins.
	 */
	private HashMap loadExistingOrders(final ContentResolver cr) {
		HashMap<String, ContentValues> result = new HashMap<String, ContentValues>();

		Cursor woC = cr.query(
				WorkOrderProvider.contentUri,
				new String[] { "_id", "workOrderId",
						"unpublished", "gpsLatitude",
						"gpsLongitude" },
				"status IS NULL OR status!=?", new String[] { "Ad Hoc" }, null);

		while (woC.moveToNext()) {
			ContentValues row = new ContentValues();
			row.put("_id", String.valueOf(woC.getInt(0)));
			row.put("workOrderId", woC.getString(1));
			row.put("unpublished", woC.getString(2));
			row.put("gpsLatitude", woC.getString(3));
			row.put("gpsLongitude", woC.getString(4));

			result.put(woC.getString(1), row);
		}

		woC.close();

		return result;
	}
	/**
	 * Copies only JSON primitives; a missing, null, object or array value leaves the column unset.
	 * Numbers and booleans are stored in their string form, so 12.5 becomes "12.5".
	 */
	private void copyJsonField(ContentValues cv, String field, JsonObject js, String jsonField) {
		JsonElement jsVal = js.get( jsonField);
		 if ( jsVal != null && jsVal.isJsonPrimitive())
			cv.put(field, jsVal.getAsString());
	}

	/**
	 * Returns the _id values as Longs for stored services that are not "Ad Hoc", the set deleted
	 * after a successful refresh.
	 */
	private ArrayList loadServiceIds(final ContentResolver cr) {
		ArrayList ids = new ArrayList();
		Cursor cursor = cr.query(ServiceProvider.contentUri, new String[] {"_id", "workOrderId"},
				"status IS NULL OR status!=?" ,
				new String[] {"Ad Hoc" }, null);
		while (cursor.moveToNext()) {
			// loading by work item id drops only the services of the requested work orders
			if (workItemIds == null || workItemIds.contains(cursor.getString(1)))
				ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	protected String syncWorkOrders(String... args) {
		if (httpClient == null) {
			final ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				DbLogger
						.addLog(
								cr,
								"Http Client not initialized.");
			}
			// With the default label this returns "Error retrieving work orders."
			return "Error retrieving "
					+ woLabel.toLowerCase(Locale.ENGLISH) + "s.";
		}
		// Stays -1 when the header has no count; then the later check processedCount >= count
		// always passes.
		int count = -1;
		HttpResponse resp = null;
		try {
			String url = apiBaseUrl + "getMobileWorkOrders.html";
			HttpPost post = new HttpPost(url);
			JSONObject requestJ = new JSONObject();
			requestJ.put("email", account.userName);
			requestJ.put("password", CryptoUtil.sha1Hex(account.password));
			requestJ.put("pwd", account.password);

			if (workItemIds != null) {
				JSONArray ids = new JSONArray(workItemIds);
				requestJ.put("workItemId", ids);
			} else if (workOrderNumbers != null) {
				JSONArray workOrderNums = new JSONArray(workOrderNumbers);
				requestJ.put("workOrderArray", workOrderNums);
			}
			final String request = CryptoUtil.encryptDESede(apiKey,
					requestJ.toString());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("payload", request));
			nameValuePairs.add(new BasicNameValuePair("oemCode", oemCode));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Asks for a gzip reply; getUngzippedContent below decompresses only when the response
			// is gzip-encoded.
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

			resp = httpClient.execute(post, httpContext);
			// The parser yields successive top-level JSON values from one body, so the header and
			// each work order are read one after another without loading the whole reply.
			JsonStreamParser jsonr = new JsonStreamParser(new InputStreamReader(
					AndroidHttpClient.getUngzippedContent(resp.getEntity()),
					"UTF-8"));
			if (jsonr.hasNext()) {
				JsonElement value = jsonr.next();
				if(value != null) {
					JsonObject jResponse = value.getAsJsonObject();
					if (jResponse.has("count"))
						count = jResponse.get("count").getAsInt();
	
					if (jResponse.has("errors")) {
						JsonArray jErrors = jResponse.getAsJsonArray("errors");
						// Errors are joined with a newline after each, so ["a","b"] gives
						// "a\nb\n", which is logged and returned as the toast text before any
						// database change. An empty array lets the sync go on.
						String errorString = "";
						for (int i = 0; i < jErrors.size(); i++) {
							errorString += jErrors.get(i).getAsString() + "\n";
						}
						if(!TextUtils.isEmpty(errorString)) {
							DbLogger.addLog(context.getContentResolver(), "getWorkOrders server error: " + errorString);
							return errorString;
						}
					}
					// A header with auth data is parsed like a login reply, which refreshes the
					// account's state.
					if (jResponse.has("auth"))
						UserInfo.parseValidationResponse(context, account,
								jResponse.toString());
				}
			}
			// The snapshot is taken before any insert, so it holds only rows that existed before
			// this refresh, and only those are deleted at the end.
			final ContentResolver cr = context.getContentResolver();
			HashMap<String, ContentValues> oldWOs = loadExistingOrders(cr);
			ArrayList oldServiceIds = loadServiceIds(cr);
			ArrayList serviceTasks = new ArrayList<ContentValues>();
			ArrayList workOrders = new ArrayList<ContentValues>();

			int insertCount = 0;
			int processedCount = 0;

			int serviceCount = 0;
			int serviceInsertCount = 0;

			// Every value after the header is taken as one work order object.
			while (jsonr.hasNext()) {
				processedCount++;
				JsonObject jsWO = jsonr.next().getAsJsonObject();

				final ContentValues woCV = new ContentValues();
				copyJsonField(woCV, "workOrderId", jsWO,
						"workOrderId");
				copyJsonField(woCV, "clientCode", jsWO,
						"clientCode");
				copyJsonField(woCV, "workOrderNumber", jsWO,
						"workOrderNumber");
				copyJsonField(woCV, "status", jsWO,
						"status");
				copyJsonField(woCV, "address1", jsWO,
						"address1");
				copyJsonField(woCV, "address2", jsWO,
						"address2");
				copyJsonField(woCV, "city", jsWO, "city");
				copyJsonField(woCV, "state", jsWO,
						"state");
				copyJsonField(woCV, "zip", jsWO, "zip");
				copyJsonField(woCV, "country", jsWO,
						"country");
				copyJsonField(woCV, "gpsLatitude", jsWO,
						"gpsLatitude");
				copyJsonField(woCV, "gpsLongitude", jsWO,
						"gpsLongitude");
				copyJsonField(woCV, "notes", jsWO, "notes");
				copyJsonField(woCV, "attribute1", jsWO,
						"attribute1");
				copyJsonField(woCV, "attribute2", jsWO,
						"attribute2");
				copyJsonField(woCV, "attribute3", jsWO,
						"attribute3");
				copyJsonField(woCV, "attribute4", jsWO,
						"attribute4");
				copyJsonField(woCV, "attribute5", jsWO,
						"attribute5");
				copyJsonField(woCV, "attribute6", jsWO,
						"attribute6");
				copyJsonField(woCV, "attribute7", jsWO,
						"attribute7");
				copyJsonField(woCV, "attribute8", jsWO,
						"attribute8");
				copyJsonField(woCV, "attribute9", jsWO,
						"attribute9");
				copyJsonField(woCV, "attribute10", jsWO,
						"attribute10");
				copyJsonField(woCV, "attribute11", jsWO,
						"attribute11");
				copyJsonField(woCV, "attribute12", jsWO,
						"attribute12");
				copyJsonField(woCV, "attribute13", jsWO,
						"attribute13");
				copyJsonField(woCV, "attribute14", jsWO,
						"attribute14");
				copyJsonField(woCV, "attribute15", jsWO,
						"attribute15");
				copyJsonField(woCV, "workOrderInfo", jsWO,
						"workOrderInfo");
				copyJsonField(woCV, "broker", jsWO,
						"brokerName");
				copyJsonField(woCV, "instructions", jsWO,
						"instructions");
				copyJsonField(woCV, "dueDate", jsWO,
						"dueDate");
				copyJsonField(woCV, "surveyUrl", jsWO,
						"surveyUrl");
				woCV.put("owningUser", account.userName);

				// Local unpublished flags and GPS coordinates win over the server's values for
				// orders already stored.
				if (oldWOs.containsKey(woCV.get("workOrderId"))) {
					ContentValues oldCV = oldWOs.get(woCV
							.get("workOrderId"));
					woCV.put("unpublished",
							oldCV.getAsInteger("unpublished"));
					woCV.put("gpsLatitude",
							oldCV.getAsString("gpsLatitude"));
					woCV.put("gpsLongitude",
							oldCV.getAsString("gpsLongitude"));
				}

				// Matching is case-insensitive, but the deletes use the number as given in the
				// list, so only stored rows with that exact spelling are removed.
				if (workOrderNumbers != null) {
					for (Iterator iterator = workOrderNumbers.iterator(); iterator
							.hasNext();) {
						String woNumber = (String) iterator.next();
						if (woNumber.equalsIgnoreCase(woCV
								.getAsString("workOrderNumber"))) {
							cr.delete(WorkOrderProvider.contentUri,
									"workOrderNumber=?",
									new String[] { woNumber });
							cr.delete(ServiceProvider.contentUri,
									"workOrderNumber=?", new String[] { woNumber });
						}
					}

				}
				JsonElement servicesVal = jsWO.get( "services");
				JsonArray jsServices;
				// A missing or non-array services value is treated as an empty list and logged;
				// the order is still stored.
				if (servicesVal == null || !servicesVal.isJsonArray()) {
					jsServices = new JsonArray();
					Log.e("LanralorWeApiGetWorkOrdersTask",
									"No services for work order: "
											+ jsWO.getAsJsonPrimitive(
													"workOrderId")
													.getAsString());
				} else {
					jsServices = servicesVal.getAsJsonArray();
				}
				StringBuffer services = new StringBuffer();
				serviceCount += jsServices.size();
				for (int i = 0; i < jsServices.size(); i++) {
					JsonObject jsService = jsServices.get(i).getAsJsonObject();

					// Each service's attribute1 overwrites the order's attribute1 with '|' and ','
					// removed. After the loop the order holds the last service's value; for
					// example "12|3,4" becomes "1234".
					copyJsonField(woCV, "attribute1", jsService,
							"attribute1");
					String condNo = (String) woCV.get("attribute1");
					if (condNo != null) {
						condNo = condNo.replaceAll("[\\|,]", "");
						woCV.put("attribute1", condNo);
					}
					final ContentValues serviceCV = new ContentValues();
					copyJsonField(serviceCV, "workOrderId",
							jsWO, "workOrderId");
					copyJsonField(serviceCV, "workOrderNumber",
							jsWO, "workOrderNumber");
					copyJsonField(serviceCV, "serviceId",
							jsService, "serviceId");
					// a service without a name is stored with an empty one (the column is NOT NULL)
					serviceCV.put("serviceName", "");
					copyJsonField(serviceCV, "serviceName",
							jsService, "serviceName");
					copyJsonField(serviceCV, "status", jsService,
							"status");
					copyJsonField(serviceCV, "notes", jsService,
							"notes");
					copyJsonField(serviceCV, "attribute1",
							jsService, "attribute1");
					copyJsonField(serviceCV, "attribute2",
							jsService, "attribute2");
					copyJsonField(serviceCV, "attribute3",
							jsService, "attribute3");
					copyJsonField(serviceCV, "attribute4",
							jsService, "attribute4");
					copyJsonField(serviceCV, "attribute5",
							jsService, "attribute5");
					copyJsonField(serviceCV, "attribute6",
							jsService, "attribute6");
					copyJsonField(serviceCV, "attribute7",
							jsService, "attribute7");
					copyJsonField(serviceCV, "attribute8",
							jsService, "attribute8");
					copyJsonField(serviceCV, "attribute9",
							jsService, "attribute9");
					copyJsonField(serviceCV, "attribute10",
							jsService, "attribute10");
					copyJsonField(serviceCV, "attribute11",
							jsService, "attribute11");
					copyJsonField(serviceCV, "attribute12",
							jsService, "attribute12");
					copyJsonField(serviceCV, "attribute13",
							jsService, "attribute13");
					copyJsonField(serviceCV, "attribute14",
							jsService, "attribute14");
					copyJsonField(serviceCV, "attribute15",
							jsService, "attribute15");
					copyJsonField(serviceCV, "attribute15",
							jsService, "attribute15");
					serviceCV.put("owningUser",
							account.userName);
					copyJsonField(serviceCV, "surveyTemplateId",
							jsService, "survey");
					copyJsonField(serviceCV, "instructions",
							jsService, "instructions");
					
					// Defaults to false when the field is missing and is stored as 1 or 0.
					boolean surveyComplete = false;
					JsonElement jsVal = jsService.get("surveyComplete");
					if(jsVal != null)
						surveyComplete = jsVal.getAsBoolean();
					serviceCV.put("surveyComplete", surveyComplete ? 1 : 0);
					
					// Builds the upper-cased, comma-separated serviceSearch text. A separator is
					// added only before a non-empty name, so names "Mow", "", "Trim" give "MOW,
					// TRIM".
					if (services.length() > 0 && serviceCV.getAsString("serviceName").length() > 0)
						services.append(", ");
					services.append(serviceCV.get("serviceName")
							.toString().toUpperCase(Locale.ENGLISH));
					serviceTasks.add(serviceCV);

					if (serviceTasks.size() > BATCH_SIZE) {
						serviceInsertCount += insertRows(cr,
								ServiceProvider.contentUri, serviceTasks);
						serviceTasks.clear();
					}
				}
				if (serviceTasks.size() > BATCH_SIZE) {
					serviceInsertCount += insertRows(cr,
							ServiceProvider.contentUri, serviceTasks);
					serviceTasks.clear();
				}
				// Set after all services are read, because it needs every service name of this
				// order.
				woCV.put("serviceSearch", services.toString());

				workOrders.add(woCV);

				// Work orders are flushed at 201 rows; service rows can therefore be inserted
				// before the order rows they belong to.
				if (workOrders.size() > 200) {
					insertCount += insertRows(cr,
							WorkOrderProvider.contentUri, workOrders);
					workOrders.clear();
				}

				// Reports orders processed so far against the header's count, which is -1 if the
				// header had none.
				publishProgress(
						processedCount,
						count);
			}
			Log.d("LanralorWeApiGetWorkOrdersTask", "about to insert services.");
			// Flushes whatever is still pending, services first and then work orders, before old
			// rows are deleted.
			if (serviceTasks.size() > 0) {
				serviceInsertCount += insertRows(cr,
						ServiceProvider.contentUri, serviceTasks);
				serviceTasks.clear();
			}
			if (workOrders.size() > 0) {
				insertCount += insertRows(cr, WorkOrderProvider.contentUri,
						workOrders);
				workOrders.clear();
			}
			httpClient.close();
			Log.d("LanralorWeApiGetWorkOrdersTask", "client closed.");

			// Drop the rows that existed before this refresh (when loading by work item id, only
			// those of the requested work orders)
			if ((workOrderNumbers == null || (workOrderNumbers.size() == 0
					&& processedCount >= count))
					&& resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// This block runs only after a 200 reply, and only when no work order numbers were
				// given or the list is empty and every counted order was processed. Here the
				// snapshot is cut down to the requested workItemIds.
				if (workItemIds != null)
					oldWOs.keySet().retainAll(workItemIds);

				int numRemovedWOs = oldWOs.entrySet().size();
				// ContentValues.getAsLong parses the stored String _id, so "42" becomes 42L.
				Long oldRowIds[] = new Long[numRemovedWOs];
				Iterator itrOld = oldWOs.entrySet().iterator();

				int tracker = 0;
				while (itrOld.hasNext()) {
					Map.Entry entry = (Map.Entry) itrOld.next();

					ContentValues cv = (ContentValues) entry.getValue();
					oldRowIds[tracker] = cv.getAsLong("_id");
					tracker++;
				}

				ArrayList wClauses = new ArrayList();
				ArrayList wArgs = new ArrayList();
				DbUtils.buildInClauses(oldRowIds, wClauses, wArgs);

				// Every refreshed order was inserted as a new row, so deleting all snapshot ids
				// leaves only the fresh copy, and orders missing from the reply are removed.
				DbUtils.deleteRows(cr,
						WorkOrderProvider.contentUri, "_id", wClauses, wArgs);

				// With workItemIds set, loadServiceIds already kept only the services of those
				// orders.
				Long[] serviceIds = (Long[]) oldServiceIds
						.toArray(new Long[oldServiceIds.size()]);
				wClauses.clear();
				wArgs.clear();
				DbUtils.buildInClauses(serviceIds, wClauses, wArgs);

				DbUtils.deleteRows(cr,
						ServiceProvider.contentUri, "_id", wClauses, wArgs);
			}
			}
			 catch (JSONException e) {
				// Thrown while building the request JSON, before anything is sent or stored.
				String msg = "getWorkOrders JSON exception: " + e.getMessage()
						+ ", cause: " + e.getCause();

				Log.e("LanralorWeApiGetWorkOrdersTask", msg);

				DbLogger.addLog(context.getContentResolver(), msg);
				return "Error loading " + woLabel.toLowerCase(Locale.ENGLISH) + "s";				
			} catch (JsonParseException e) {
					String msg = "getWorkOrders JSON exception: " + e.getMessage()
							+ ", cause: " + e.getCause();

					Log.e("LanralorWeApiGetWorkOrdersTask", msg);

					DbLogger.addLog(context.getContentResolver(), msg);
					return "Error loading " + woLabel.toLowerCase(Locale.ENGLISH) + "s";				
			} catch (IOException e1) {
				// Besides logging, this broadcasts "<package name>.WEB_SERVICE_ERROR" so other
				// components of the app can react to the network failure.
				String msg = "getWorkOrders IOException: " + e1.getMessage() + ", cause: "
						+ e1.getCause();
				DbLogger.addLog(context.getContentResolver(), msg);
				Intent bi = new Intent(context.getPackageName()
						+ ".WEB_SERVICE_ERROR");
				context.sendBroadcast(bi);
				return "Lost network while trying to load work orders";
			} finally {
				// Runs on every path, including the early return for server errors, so the client
				// is always closed.
				httpClient.close();
			}

			// Reached only when no exception occurred and no server error was returned, so a
			// failed sync leaves the last refresh time unchanged.
			account.saveLastWoRefreshTime(PreferenceManager
					.getDefaultSharedPreferences(context));

			Log.d("LanralorWeApiGetWorkOrdersTask", "Done loading workOrders");		
		return null;
	}

	/**
	 * showResult and reportProgress call the listener without a null check, so it must be set
	 * before the task posts progress or finishes.
	 */
	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * onSyncComplete is always called; a toast is shown only for a non-null message, that is on
	 * failure.
	 */
	protected void showResult(String result) {
		listener.onSyncComplete();
		if (result != null)
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		super.onPostExecute(result);
	}
	
	/**
	 * progress[0] is the number of orders processed and progress[1] the expected total, -1 when
	 * unknown.
	 */
	protected void reportProgress(Integer... progress) {
		listener.onProgressUpdate(progress[0], progress[1]);
		super.onProgressUpdate(progress);
	}

	@Override
	protected String doInBackground(String... args) {
		return syncWorkOrders(args);
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		reportProgress(progress);
	}
}
