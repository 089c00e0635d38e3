/*
 * Downloads survey templates by id and keeps one row per surveyTemplateId in SurveyProvider,
 * replacing any older row. loadTemplates sends the ids through the inherited post and then reads
 * each template object from the stream. doInBackground passes the execute arguments to it, and
 * onPostExecute reports the result to the listener and shows any error as a toast. Error texts use
 * the survey_label preference in lower case, so a label of Survey gives "Error loading survey
 * templates".
 */
package com.lanralor.customer.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonStreamParser;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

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
public class SurveyTemplateTask extends ApiStreamTask {
	/**
	 * Read once in the constructor with "Survey" as the default, and used only to build error
	 * messages.
	 */
	private String surveyLabel;

	public SurveyTemplateTask(Context context, RefreshListener listener,
			UserInfo account) {
		super(context, listener, account);
		surveyLabel = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(ConfigKey.survey_label.toString(), "Survey");
	}

	protected String loadTemplates(String... templateIds) {
		// No ids means no request; the client is closed here because this path never reaches the
		// finally below.
		if (templateIds == null || templateIds.length == 0) {
			httpClient.close();
			return null;
		}
		final ContentResolver cr = context.getContentResolver();
		try {
			JSONObject requestJ = new JSONObject();
			// Arrays.asList keeps the given order and any duplicates, so execute("T1","T1") sends
			// both.
			requestJ.put("surveyTemplateIds", new JSONArray(Arrays.asList(templateIds)));
			StringBuilder errors = new StringBuilder();
			JsonStreamParser jsonr = post("getSurveyTemplates.html", requestJ, errors);
			// A header error stops the load before any template row is touched, so the stored rows
			// stay as they were.
			if (errors.length() > 0) {
				DbLogger.addLog(cr, "getSurveyTemplates server error: " + errors);
				return errors.toString();
			}

			int loaded = 0;
			while (jsonr.hasNext()) {
				JsonObject jsTemplate = jsonr.next().getAsJsonObject();
				JsonObject jsMeta = jsTemplate.getAsJsonObject("meta");
				String templateId = jsMeta.get("surveyTemplateId").getAsString();
				// When name is missing, null or not a primitive, surveyName falls back to the id,
				// so {"surveyTemplateId":"T7"} stores the name "T7".
				JsonElement jsName = jsMeta.get("name");

				ContentValues cv = new ContentValues();
				cv.put("surveyTemplateId", templateId);
				cv.put("surveyName", jsName != null && jsName.isJsonPrimitive()
						? jsName.getAsString() : templateId);
				cv.put("surveyJSON", jsTemplate.toString());

				// the newest copy of a template replaces the stored one
				cr.delete(SurveyProvider.contentUri, "surveyTemplateId=?",
						new String[] { templateId });
				// If the insert returns null, the old row has already been deleted and the count
				// does not grow.
				if (cr.insert(SurveyProvider.contentUri, cv) != null) {
					loaded++;
				}
			}
			// Compares rows written with ids requested, so 3 ids with 2 templates returned logs "2
			// of 3 requested".
			DbLogger.addLog(cr, "Survey templates loaded: " + loaded + " of "
					+ templateIds.length + " requested");
		} catch (JSONException e) {
			String msg = "getSurveyTemplates JSON exception: " + e.getMessage();
			Log.e("LanralorWebApiSurveyTemplateTask", msg);
			DbLogger.addLog(cr, msg);
			// Locale.ENGLISH keeps the lower-casing independent of the device locale, whose rules,
			// such as Turkish dotted and dotless i, could change the letters.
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
			// Covers timeouts and dropped connections during both the request and the streamed
			// read, before the failure is broadcast under the package-named action.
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
		// The execute arguments are the template ids; calling execute with none returns null
		// without sending a request.
		return loadTemplates(templateIds);
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.onSurveyTemplatesLoaded(result);
		// The listener hears every outcome, but only a non-null error is also shown as a short
		// toast; success shows nothing.
		if (result != null)
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}
}
