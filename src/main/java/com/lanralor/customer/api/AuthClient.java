/*
 * Logs a user in against the web API and returns the account as updated by the server's reply. The
 * constructor sets up an HTTP client with an HTTPS socket factory from SslSupport and 60-second
 * timeouts, and reads the base URL, API key and OEM code from the default shared preferences.
 * authenticate() sends the credentials and device details as one encoded payload to validate.html.
 * The HTTP context uses a process-wide static cookie store that GetWorkOrdersTask and PingTask
 * also attach, so cookies set by the login reply go with their later requests. The client is
 * closed after one request, so create a new instance for each login.
 */
package com.lanralor.customer.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.SslSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {
	private Context context = null;

	private AndroidHttpClient httpClient = null;
	private BasicHttpContext httpContext;
	private String userAgent = "LanralorMobile";
	private String apiKey;
	private String oemCode;
	private String baseUrl;

	/**
	 * One store for the whole process, created lazily by sharedCookieStore() and never replaced
	 * once set.
	 */
	private static CookieStore cookieStore;

	public AuthClient(Context context) {
		this.context = context;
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
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Each value is null when its key is missing. Endpoint names are appended directly to
		// baseUrl, so it must already end with the path separator.
		baseUrl = prefs.getString(ConfigKey.web_api_base_url.toString(), null);
		apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, sharedCookieStore());
	}

	/**
	 * Every client in this package puts the returned store in its HTTP context, so all requests
	 * share the same cookies.
	 */
	public static CookieStore sharedCookieStore() {
		if (cookieStore == null)
			cookieStore = new BasicCookieStore();
		return cookieStore;
	}

	public UserInfo authenticate(String username, String pwd, String deviceId, String serialNumber, String deviceLabel, String gcmRegistrationId)
			throws IOException, JSONException {
		// The new credentials are written and authenticated is reset before any network call, so a
		// failed or empty reply leaves the account marked unauthenticated.
		UserInfo account = UserInfo.getInstance(context);
		account.userName = username;
		account.password = pwd;
		account.authenticated = false;

		String url = baseUrl + "validate.html";
		HttpPost post = new HttpPost(url);
		JSONObject request = new JSONObject();
		request.put("email", username);
		// The password is sent under two keys: "password" holds CryptoUtil.sha1Hex of it and "pwd"
		// holds it as given.
		request.put("password", CryptoUtil.sha1Hex(pwd));
		request.put("pwd", pwd);
		request.put("deviceUuid",  deviceId); 
		request.put("serialNumber",  serialNumber); 
		request.put("deviceNickname",  deviceLabel); 
		request.put("gcmRegId", gcmRegistrationId);
		// The whole JSON request is turned into one string by encryptDESede with the API key; only
		// that payload and the OEM code travel as form fields.
		final String encrypted = CryptoUtil.encryptDESede(apiKey, request.toString());
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("payload", encrypted));
		nameValuePairs.add(new BasicNameValuePair("oemCode", oemCode));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		// Passing httpContext makes the request send, and save into, the shared cookie store.
		final HttpResponse resp = httpClient.execute(post, httpContext);
		BufferedReader jsonResponseReader = new BufferedReader(
				new InputStreamReader(resp.getEntity().getContent(),
						"UTF-8"));
		// Only the first line of the body is read, so the reply must be single-line JSON; an empty
		// body gives null and the method returns null.
		String response = jsonResponseReader.readLine();
		// After this the client is closed and cannot send another request.
		httpClient.close();
		if (response == null)
			return null;
		// parseValidationResponse decides the returned account and its authenticated state from
		// the server's JSON.
		account = UserInfo.parseValidationResponse(context, account, response);

		return account;
	}
}
