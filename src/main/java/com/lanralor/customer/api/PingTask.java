/*
 * Checks whether the web API answers. On a background thread it sends a GET to baseUrl +
 * "ping.html" with one-second connect and read timeouts, through the shared cookie store. Only an
 * HTTP 200 status gives true; any exception is logged and counts as false. The result reaches the
 * PingCallback on the UI thread through onPostExecute.
 */
package com.lanralor.customer.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.SslSupport;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PingTask extends AsyncTask<String, Void, Boolean> {
	private PingCallback listener;

	private Context context;

	private AndroidHttpClient httpClient = null;
	private HttpContext httpContext;
	private String userAgent = "LanralorMobile";
	private String baseUrl;

	public PingTask(Context context, PingCallback listener) {
		this.listener = listener;
		this.context = context;
		httpClient = AndroidHttpClient.newInstance(userAgent);
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https",
						SslSupport.getSslSocketFactory(context), 443));

		HttpParams httpParameters = httpClient.getParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		httpContext = new BasicHttpContext();
		// Sends the same cookies as AuthClient and GetWorkOrdersTask.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, AuthClient.sharedCookieStore());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		baseUrl= prefs.getString(ConfigKey.web_api_base_url.toString(), null);
	}

	protected Boolean pingServer(String... args) {
		// Stays false unless a response with status 200 arrives.
		Boolean success = false;
		try {
				HttpGet get = new HttpGet(baseUrl + "ping.html");
			HttpResponse resp = httpClient.execute(get, httpContext);
			if (resp != null && resp.getStatusLine() != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			}
		} catch (Exception e) {
			Log.e("LanralorPingTask", "ping exception: " + e);
		}
		// Runs on success and on failure, so the client is closed after the single request this
		// task makes.
		httpClient.close();
		return success;
	}

	protected void deliverResult(Boolean result) {
		// The listener is called without a null check and must be non-null.
		listener.onPingResult(result);
	}

	protected void handleProgress(Void... progress) {
	}

	@Override
	protected Boolean doInBackground(String... args) {
		return pingServer(args);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		handleProgress(progress);
	}
}
