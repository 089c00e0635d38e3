package com.lanralor.customer.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonStreamParser;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;
import com.lanralor.survey.provider.AnswersProvider;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the survey data of the given work order numbers: the survey answers
 * the server holds for them (from getSurveyAnswers.html) are stored in the
 * ANSWERS table, where the survey screen picks them up. The request is built
 * like the work order request; the response is a header object
 * {count?, errors?[]} followed by one answers object per survey:
 * {"meta":{"surveyId"?,"surveyTemplateId":..,"parentId":..},"answers":[..]}.
 * A stored row with the same surveyId is kept as it is, since it holds the
 * user's own, newer answers.
 */
public class WorkOrderUploadTask extends AsyncTask<String, Integer, String> {
	private Context context = null;
	private UserInfo account = null;
	private ErrorListener listener = null;
	private List workOrderNumbers = null;

	private AndroidHttpClient httpClient = null;
	private HttpContext httpContext;
	private String userAgent = "LanralorMobile";
	private String apiBaseUrl;
	private String apiKey;
	private String oemCode;

	public WorkOrderUploadTask(Context context, ErrorListener listener,
			UserInfo account, List workOrderNumbers) {
		this.context = context;
		this.listener = listener;
		this.account = account;
		this.workOrderNumbers = workOrderNumbers;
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
	}

	private static String getString(JsonObject js, String field) {
		JsonElement jsVal = js.get(field);
		if (jsVal != null && jsVal.isJsonPrimitive())
			return jsVal.getAsString();
		return null;
	}

	protected String syncSurveyData() {
		if (workOrderNumbers == null || workOrderNumbers.size() == 0) {
			httpClient.close();
			return null;
		}
		final ContentResolver cr = context.getContentResolver();
		try {
			HttpPost post = new HttpPost(apiBaseUrl + "getSurveyAnswers.html");
			JSONObject requestJ = new JSONObject();
			requestJ.put("email", account.userName);
			requestJ.put("password", CryptoUtil.sha1Hex(account.password));
			requestJ.put("pwd", account.password);
			requestJ.put("workOrderArray", new JSONArray(workOrderNumbers));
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
						DbLogger.addLog(cr, "getSurveyAnswers server error: " + errorString);
						return errorString;
					}
				}
			}

			int stored = 0;
			while (jsonr.hasNext()) {
				JsonObject jsAnswers = jsonr.next().getAsJsonObject();
				JsonObject jsMeta = jsAnswers.getAsJsonObject("meta");
				String surveyId = getString(jsMeta, "surveyId");
				String templateId = getString(jsMeta, "surveyTemplateId");
				String parentId = getString(jsMeta, "parentId");
				if (templateId == null || parentId == null) {
					DbLogger.addLog(cr, "getSurveyAnswers: answers without template or parent skipped");
					continue;
				}

				if (!TextUtils.isEmpty(surveyId)) {
					Cursor existing = cr.query(AnswersProvider.contentUri,
							new String[] { "_id" }, "surveyId=?",
							new String[] { surveyId }, null);
					boolean present = existing != null && existing.getCount() > 0;
					if (existing != null)
						existing.close();
					if (present)
						continue;
				} else {
					surveyId = null;
					cr.delete(AnswersProvider.contentUri,
							"surveyTemplateId=? AND parentId=? AND surveyId IS NULL",
							new String[] { templateId, parentId });
				}

				ContentValues cv = new ContentValues();
				cv.put("surveyTemplateId", templateId);
				cv.put("surveyId", surveyId);
				cv.put("parentId", parentId);
				cv.put("surveyAnswerJSON", jsAnswers.toString());
				cv.put("lastUpdateTime", System.currentTimeMillis());
				if (cr.insert(AnswersProvider.contentUri, cv) != null) {
					stored++;
				}
			}
			DbLogger.addLog(cr, "Survey answers stored: " + stored + " for "
					+ workOrderNumbers.size() + " work orders");
		} catch (JSONException e) {
			String msg = "getSurveyAnswers JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiWorkOrderUploadTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error reading the server response";
		} catch (JsonParseException e) {
			String msg = "getSurveyAnswers JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiWorkOrderUploadTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error reading the server response";
		} catch (RuntimeException e) {
			// an entry that is not an object or has no meta object
			String msg = "getSurveyAnswers bad answers: " + e;
			Log.e("LanralorWebApiWorkOrderUploadTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error reading the server response";
		} catch (IOException e1) {
			DbLogger.addLog(cr, "getSurveyAnswers IOException: " + e1.getMessage()
					+ ", cause: " + e1.getCause());
			context.sendBroadcast(new Intent(context.getPackageName()
					+ ".WEB_SERVICE_ERROR"));
			return "Lost network";
		} finally {
			httpClient.close();
		}
		return null;
	}

	@Override
	protected String doInBackground(String... args) {
		return syncSurveyData();
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.onSurveyAnswersError(result);
	}
}
