package com.lanralor.customer.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the survey templates with the ids given to execute from
 * getSurveyTemplates.html into the SURVEYS table. The request is built like
 * the work order request; the response is a header object {count?, errors?[]}
 * followed by one template object per template:
 * {"meta":{"surveyTemplateId":..,"name":..},"questions":[..]}.
 */
public class SurveyTemplateTask extends AsyncTask<String, Integer, String> {
	private Context context = null;
	private UserInfo account = null;
	private ErrorListener listener = null;

	private AndroidHttpClient httpClient = null;
	private HttpContext httpContext;
	private String userAgent = "LanralorMobile";
	private String apiBaseUrl;
	private String apiKey;
	private String oemCode;
	private String surveyLabel;

	public SurveyTemplateTask(Context context, ErrorListener listener,
			UserInfo account) {
		this.context = context;
		this.listener = listener;
		this.account = account;
		httpClient = AndroidHttpClient.newInstance(userAgent);
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https",
						SslSupport.getSslSocketFactory(context), 443));

		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE,
				AuthClient.sharedCookieStore());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		apiBaseUrl = prefs.getString(ConfigKey.web_api_base_url.toString(),
				null);
		apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
		surveyLabel = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
	}

	protected String loadTemplates(String... templateIds) {
		if (templateIds == null || templateIds.length == 0) {
			httpClient.close();
			return null;
		}
		final ContentResolver cr = context.getContentResolver();
		try {
			HttpPost post = new HttpPost(apiBaseUrl + "getSurveyTemplates.html");
			JSONObject requestJ = new JSONObject();
			requestJ.put("email", account.userName);
			requestJ.put("password", CryptoUtil.sha1Hex(account.password));
			requestJ.put("pwd", account.password);
			requestJ.put("surveyTemplateIds", new JSONArray(Arrays.asList(templateIds)));
			final String request = CryptoUtil.encryptDESede(apiKey,
					requestJ.toString());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("payload", request));
			nameValuePairs.add(new BasicNameValuePair("oemCode", oemCode));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

			HttpResponse resp = httpClient.execute(post, httpContext);
			JsonStreamParser jsonr = new JsonStreamParser(new InputStreamReader(
					AndroidHttpClient.getUngzippedContent(resp.getEntity()),
					"UTF-8"));
			if (jsonr.hasNext()) {
				JsonObject jResponse = jsonr.next().getAsJsonObject();
				if (jResponse.has("errors")) {
					JsonArray jErrors = jResponse.getAsJsonArray("errors");
					String errorString = "";
					for (int i = 0; i < jErrors.size(); i++) {
						errorString += jErrors.get(i).getAsString() + "\n";
					}
					if (!TextUtils.isEmpty(errorString)) {
						DbLogger.addLog(cr, "getSurveyTemplates server error: " + errorString);
						return errorString;
					}
				}
			}

			int loaded = 0;
			while (jsonr.hasNext()) {
				JsonObject jsTemplate = jsonr.next().getAsJsonObject();
				JsonObject jsMeta = jsTemplate.getAsJsonObject("meta");
				String templateId = jsMeta.get("surveyTemplateId").getAsString();
				JsonElement jsName = jsMeta.get("name");

				ContentValues cv = new ContentValues();
				cv.put("surveyTemplateId", templateId);
				cv.put("surveyName", jsName != null && jsName.isJsonPrimitive()
						? jsName.getAsString() : templateId);
				cv.put("surveyJSON", jsTemplate.toString());

				// the newest copy of a template replaces the stored one
				cr.delete(SurveyProvider.contentUri, "surveyTemplateId=?",
						new String[] { templateId });
				if (cr.insert(SurveyProvider.contentUri, cv) != null) {
					loaded++;
				}
			}
			DbLogger.addLog(cr, "Survey templates loaded: " + loaded + " of "
					+ templateIds.length + " requested");
		} catch (JSONException e) {
			String msg = "getSurveyTemplates JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiSurveyTemplateTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error loading " + surveyLabel.toLowerCase(Locale.ENGLISH) + " templates";
		} catch (JsonParseException e) {
			String msg = "getSurveyTemplates JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiSurveyTemplateTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error loading " + surveyLabel.toLowerCase(Locale.ENGLISH) + " templates";
		} catch (RuntimeException e) {
			// a template without meta.surveyTemplateId, or not an object
			String msg = "getSurveyTemplates bad template: " + e;
			Log.e("LanralorWebApiSurveyTemplateTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error loading " + surveyLabel.toLowerCase(Locale.ENGLISH) + " templates";
		} catch (IOException e1) {
			DbLogger.addLog(cr, "getSurveyTemplates IOException: " + e1.getMessage()
					+ ", cause: " + e1.getCause());
			context.sendBroadcast(new Intent(context.getPackageName()
					+ ".WEB_SERVICE_ERROR"));
			return "Lost network while trying to load "
					+ surveyLabel.toLowerCase(Locale.ENGLISH) + " templates";
		} finally {
			httpClient.close();
		}
		return null;
	}

	@Override
	protected String doInBackground(String... templateIds) {
		return loadTemplates(templateIds);
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.onRefreshFinished(result);
		if (result != null)
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}
}
