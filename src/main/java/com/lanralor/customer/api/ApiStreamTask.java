/*
 * Shared base for background tasks that send one request to the web API and read a streamed JSON
 * reply. The constructor builds an AndroidHttpClient with an extra https scheme from SslSupport,
 * 60-second timeouts and the cookie store from AuthClient. It also reads the base URL, API key and
 * OEM code from the default preferences. A subclass calls post once from doInBackground, iterates
 * the parser it returns, and then closes httpClient. The AsyncTask result String is an error
 * message, or null on success.
 */
package com.lanralor.customer.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.SslSupport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request side of SurveyTemplateTask and SurveyAnswersTask, built like the work order
 * request: a form POST to a page under web_api_base_url with the user's credentials in the
 * encrypted payload, answered by a stream of JSON objects whose first one is a header
 * {count?, errors?[]}.
 */
public abstract class ApiStreamTask extends AsyncTask<String, Integer, String> {
	protected Context context = null;
	protected UserInfo account = null;
	/**
	 * Subclasses notify it in onPostExecute; it may be null, and both subclasses check for that.
	 */
	protected RefreshListener listener = null;

	/**
	 * Built in the constructor and closed by the subclasses once their request is done or skipped,
	 * so every task that is constructed must reach a close.
	 */
	protected AndroidHttpClient httpClient = null;
	private HttpContext httpContext;
	private String userAgent = "LanralorMobile";
	/**
	 * Read once at construction, so a preference changed later is not seen by this task; it is
	 * null when the key was never stored.
	 */
	private String apiBaseUrl;
	private String apiKey;
	private String oemCode;

	protected ApiStreamTask(Context context, RefreshListener listener,
			UserInfo account) {
		this.context = context;
		this.listener = listener;
		this.account = account;
		httpClient = AndroidHttpClient.newInstance(userAgent);
		// Registers https on port 443 with SslSupport's socket factory, which replaces whatever
		// socket factory the registry held for that scheme name.
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https",
						SslSupport.getSslSocketFactory(context), 443));

		HttpParams httpParameters = httpClient.getParams();
		// Connect and read timeouts are both 60000 ms, so a stalled server fails after a minute
		// with an IOException, which the subclasses report as lost network.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		// The context carries the shared cookie store into every execute: cookies held there go
		// out with the request, and cookies set by the reply are saved back into it.
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE,
				AuthClient.sharedCookieStore());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		apiBaseUrl = prefs.getString(ConfigKey.web_api_base_url.toString(),
				null);
		apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
	}

	/**
	 * Posts the request, with the user's credentials added, to the page and returns the answer
	 * stream, positioned after the header.
	 *
	 * @param errors receives the header's errors, one a line
	 */
	protected JsonStreamParser post(String page, JSONObject requestJ,
			StringBuilder errors) throws JSONException, IOException {
		// The page is appended with no separator, so web_api_base_url must already end with a
		// slash.
		HttpPost post = new HttpPost(apiBaseUrl + page);
		// Writes the credentials into the caller's own JSONObject, changing it in place; the
		// password goes both through CryptoUtil.sha1Hex and unchanged under pwd.
		requestJ.put("email", account.userName);
		requestJ.put("password", CryptoUtil.sha1Hex(account.password));
		requestJ.put("pwd", account.password);
		// The whole JSON text, credentials included, is passed through CryptoUtil.encryptDESede
		// with apiKey and sent as the single payload field.
		final String request = CryptoUtil.encryptDESede(apiKey,
				requestJ.toString());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("payload", request));
		// oemCode is a plain form field sent beside the payload, not inside it.
		nameValuePairs.add(new BasicNameValuePair("oemCode", oemCode));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Advertises gzip; getUngzippedContent below unwraps the body only when the response says
		// it is gzipped.
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

		// No status code is checked; any body is parsed as JSON, so a non-JSON error page surfaces
		// as a JsonParseException, either here or in the caller's loop.
		HttpResponse resp = httpClient.execute(post, httpContext);
		JsonStreamParser jsonr = new JsonStreamParser(new InputStreamReader(
				AndroidHttpClient.getUngzippedContent(resp.getEntity()),
				"UTF-8"));
		// Only the first element is consumed here. An empty body skips this and leaves an empty
		// parser, so the callers store nothing and return null. A header that is not an object
		// throws IllegalStateException.
		if (jsonr.hasNext()) {
			JsonObject jResponse = jsonr.next().getAsJsonObject();
			if (jResponse.has("errors")) {
				JsonArray jErrors = jResponse.getAsJsonArray("errors");
				for (int i = 0; i < jErrors.size(); i++) {
					// Each message ends with a newline, so ["a","b"] gives "a\nb\n", and callers
					// treat any non-empty builder as failure; the header's count is never read.
					errors.append(jErrors.get(i).getAsString()).append("\n");
				}
			}
		}
		// The parser still reads the open response body, so the client must stay open until the
		// caller has finished iterating.
		return jsonr;
	}
}
