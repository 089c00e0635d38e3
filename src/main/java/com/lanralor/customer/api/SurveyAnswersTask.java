/*
 * Fetches stored survey answers for a list of work order numbers, writes them through
 * AnswersProvider and logs through DbLogger. doInBackground runs syncSurveyData, which builds the
 * request, calls the inherited post, and then walks the rest of the stream one answers object at a
 * time. For each object it decides whether to skip it, replace the stored row or insert a new one.
 * onPostExecute hands the result, an error message or null, to the listener. The HTTP client is
 * closed on every path, including the early return for an empty list.
 */
package com.lanralor.customer.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonStreamParser;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.survey.provider.AnswersProvider;

import java.io.IOException;
import java.util.List;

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
public class SurveyAnswersTask extends ApiStreamTask {
	/**
	 * Raw List sent as workOrderArray; null or empty means no request is made at all.
	 */
	private List workOrderNumbers = null;

	public SurveyAnswersTask(Context context, RefreshListener listener,
			UserInfo account, List workOrderNumbers) {
		super(context, listener, account);
		this.workOrderNumbers = workOrderNumbers;
	}

	/**
	 * Returns a primitive as text, so 42 becomes "42" and true becomes "true"; a missing field,
	 * JSON null, an object or an array gives null.
	 */
	private static String getString(JsonObject js, String field) {
		JsonElement jsVal = js.get(field);
		if (jsVal != null && jsVal.isJsonPrimitive())
			return jsVal.getAsString();
		return null;
	}

	protected String syncSurveyData() {
		// The client from the constructor is closed here as well, because this path never reaches
		// the finally below.
		if (workOrderNumbers == null || workOrderNumbers.size() == 0) {
			httpClient.close();
			return null;
		}
		final ContentResolver cr = context.getContentResolver();
		try {
			JSONObject requestJ = new JSONObject();
			requestJ.put("workOrderArray", new JSONArray(workOrderNumbers));
			StringBuilder errors = new StringBuilder();
			JsonStreamParser jsonr = post("getSurveyAnswers.html", requestJ, errors);
			// Any header error stops the sync before a single answers object is read; the messages
			// become the task's result, and the finally still closes the client.
			if (errors.length() > 0) {
				DbLogger.addLog(cr, "getSurveyAnswers server error: " + errors);
				return errors.toString();
			}

			int stored = 0;
			while (jsonr.hasNext()) {
				// An entry that is not an object, or has no meta object, throws here; the
				// RuntimeException clause below catches it and ends the whole sync, while rows
				// already inserted stay.
				JsonObject jsAnswers = jsonr.next().getAsJsonObject();
				JsonObject jsMeta = jsAnswers.getAsJsonObject("meta");
				String surveyId = getString(jsMeta, "surveyId");
				String templateId = getString(jsMeta, "surveyTemplateId");
				String parentId = getString(jsMeta, "parentId");
				// Both ids are needed, because they identify the row when surveyId is absent; only
				// this entry is skipped and the loop goes on.
				if (templateId == null || parentId == null) {
					DbLogger.addLog(cr, "getSurveyAnswers: answers without template or parent skipped");
					continue;
				}

				// isEmpty is true for both null and "", so a blank surveyId also takes the else
				// branch.
				if (!TextUtils.isEmpty(surveyId)) {
					Cursor existing = cr.query(AnswersProvider.contentUri,
							new String[] { "_id" }, "surveyId=?",
							new String[] { surveyId }, null);
					// A null cursor counts as no match, so the row is inserted.
					boolean present = existing != null && existing.getCount() > 0;
					if (existing != null)
						existing.close();
					if (present)
						continue;
				} else {
					// Turns "" into null, so {"surveyId":""} is stored as a NULL surveyId, which
					// the IS NULL delete below matches.
					surveyId = null;
					// Without a surveyId, the template and parent pair identifies the row; the
					// older copy is deleted first, so each pair keeps only one NULL-surveyId row.
					cr.delete(AnswersProvider.contentUri,
							"surveyTemplateId=? AND parentId=? AND surveyId IS NULL",
							new String[] { templateId, parentId });
				}

				ContentValues cv = new ContentValues();
				cv.put("surveyTemplateId", templateId);
				cv.put("surveyId", surveyId);
				cv.put("parentId", parentId);
				// The whole entry, meta included, is stored as JSON text.
				cv.put("surveyAnswerJSON", jsAnswers.toString());
				cv.put("lastUpdateTime", System.currentTimeMillis());
				// A null Uri means the row was not added; only successful inserts are counted.
				if (cr.insert(AnswersProvider.contentUri, cv) != null) {
					stored++;
				}
			}
			// For example, 3 entries for 2 work orders with one already present logs "Survey
			// answers stored: 2 for 2 work orders".
			DbLogger.addLog(cr, "Survey answers stored: " + stored + " for "
					+ workOrderNumbers.size() + " work orders");
		} catch (JSONException e) {
			String msg = "getSurveyAnswers JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiSurveyAnswersTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error reading the server response";
		} catch (JsonParseException e) {
			String msg = "getSurveyAnswers JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiSurveyAnswersTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error reading the server response";
		} catch (RuntimeException e) {
			// an entry that is not an object or has no meta object
			String msg = "getSurveyAnswers bad answers: " + e;
			Log.e("LanralorWebApiSurveyAnswersTask", msg);
			DbLogger.addLog(cr, msg);
			return "Error reading the server response";
		} catch (IOException e1) {
			// Covers timeouts and dropped connections during both the request and the streamed
			// read, and broadcasts an action named by the package name plus .WEB_SERVICE_ERROR.
			DbLogger.addLog(cr, "getSurveyAnswers IOException: " + e1.getMessage()
					+ ", cause: " + e1.getCause());
			context.sendBroadcast(new Intent(context.getPackageName()
					+ ".WEB_SERVICE_ERROR"));
			return "Lost network";
		} finally {
			// Runs after every return inside the try, including the return for header errors.
			httpClient.close();
		}
		return null;
	}

	@Override
	protected String doInBackground(String... args) {
		// The execute arguments are ignored; the work order numbers come from the constructor.
		return syncSurveyData();
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread with syncSurveyData's result, where null means success.
		if (listener != null)
			listener.onSurveyAnswersLoaded(result);
	}
}
