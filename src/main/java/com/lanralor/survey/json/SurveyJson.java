/*
 * Converts surveys between JSON and SurveyAnswers/Question objects, and keeps saved answers in
 * content providers. parseSurvey builds a fresh SurveyAnswers from a template, with one Question
 * per usable entry plus a closing answer review question. mergeAnswers then lays an answers JSON
 * over those questions by matching ids, so it needs the questions already built for any answers to
 * land. answersToJson writes answered, enabled questions back out in the same format mergeAnswers
 * reads, and saveAnswers stores that JSON keyed by surveyId. cleanUpAfterUpload moves the survey's
 * waiting pictures to pending upload and deletes its stored answers.
 */
package com.lanralor.survey.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.survey.model.Question;
import com.lanralor.survey.model.QuestionType;
import com.lanralor.survey.model.SurveyAnswers;
import com.lanralor.survey.provider.AnswersProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static.
 */
public class SurveyJson {

	// Survey template JSON:
	// {"meta":{"surveyTemplateId":"...", "name":"...", "surveyUploadUri":"...", "createdBy":"..."},
	//  "questions":[{"id":"...", "question":"...", "answerType":"yesNo|integer|text|date|chooseOne|chooseMultiple",
	//                "hint":"...", "enabledByDefault":true, "required":true,
	//                "options":[{"answer":"A","display":"Yes"}, ...],
	//                "answerRequiresPics":{"No":{"minPics":2,"maxPics":20}},
	//                "answerEnables":{"Yes":["QUESTION_ID1","QUESTION_ID2"]},
	//                "enabledByParameter":{"PARAMETER":["true"]}}, ...]}
	//
	// Survey answers JSON:
	// {"error":"...",
	//  "meta":{"surveyId":"...", "surveyTemplateId":"...", "parentId":"...", "currentQuestionIndex":0, "surveyUploadUri":"...", "createdBy":"..."},
	//  "answers":[{"id":"QuestionID", "answer":["..."], "hint":"...", "picIds":["PicID1","PicID2"]}, ...]}


	// Survey Question Types
	public static String metaKey = "meta";
	public static String questionsKey = "questions";

	public static String questionKey = "question";					// REQUIRED question prompt
	public static String	answerTypeKey = "answerType";
	
	/**
	 * Values of answerType, matched exactly by parseSurvey: yesNo gives Q_BOOLEAN, integer gives
	 * Q_NUMERIC, text gives Q_TEXT, date gives Q_DATE, chooseOne and chooseMultiple give single
	 * and multiple selection, and any other value gives Q_NONE.
	 */
	public static String yesNoType = "yesNo";
	public static String integerType = "integer";
	public static String textType = "text";
	public static String dateType = "date";
	public static String chooseOneType = "chooseOne";
	public static String chooseMultipleType = "chooseMultiple";

	// Survey Q selector keys
	public static String idKey = "id";									// REQUIRED - question id in template
	public static String hintKey = "hint";								// hint displays a string as hint text when survey loads
	public static String enabledByDefaultKey = "enabledByDefault";		// optional - whether the question is enabled by default
	public static String answerEnablesKey = "answerEnables";				// answer -> ids of the questions it enables
	public static String defaultAnswersKey = "defaultAnswers";
	public static String optionsKey = "options";						// for multiple selection or single selection Q_TYPES
	public static String requiredKey = "required";						// Required is true/false
	public static String answerRequiresPicsKey = "answerRequiresPics";	// answer -> {"minPics":n,"maxPics":m} pics required before completing answer
	public static String enabledByParameterKey = "enabledByParameter";   // enable question by a parameter type and value



	/**
	 * Copies the error, meta fields and answers from an answers JSON onto an existing
	 * SurveyAnswers and returns that same object. Only keys that are present overwrite fields, so
	 * values absent from the JSON keep what the object had. A JSONException, such as a missing
	 * meta object or answers array, stops the merge where it happened and is only printed, so the
	 * caller gets a partly merged object rather than an error.
	 */
	public static SurveyAnswers mergeAnswers(SurveyAnswers answers, String uploadResponseJson) {
		try {
			JSONObject responseJson = new JSONObject(uploadResponseJson);
			
			// The error is copied only when it is a non-null, non-empty string; otherwise any
			// error already on the object stays.
			if  (!responseJson.isNull("error")) {
				if (!TextUtils.isEmpty(responseJson.getString("error"))) {
					answers.error = responseJson.getString("error");
				}
			}

			JSONObject metaJson = responseJson.getJSONObject("meta");
			// surveyId is skipped when it is JSON null as well as when absent, so a null in the
			// JSON does not replace the current id.
			if  ((metaJson.has("surveyId"))&&(!metaJson.isNull("surveyId"))) {
				answers.setUuid(metaJson.getString("surveyId"));
			}
			if (metaJson.has("surveyTemplateId")) {
				answers.surveyTemplateId = metaJson.getString("surveyTemplateId");
			}
			if (metaJson.has("parentId")) {
				answers.parentId = metaJson.getString("parentId");
			}
			if (metaJson.has("currentQuestionIndex")) {
				answers.currentIndex = metaJson.getInt("currentQuestionIndex");
			}

			if (metaJson.has("surveyUploadUri")) {
				answers.uploadUri = metaJson.getString("surveyUploadUri");
			}
			if (metaJson.has("createdBy")) {
				answers.createdBy = metaJson.getString("createdBy");
			}

			// With no questions built yet, only the error and meta fields are merged.
			if ((answers == null) || (answers.questions == null) || (responseJson == null)) {
				return answers;
			}
			
			// Every question scans the whole answers array, so an id that appears twice adds the
			// selections of both entries. Ids match ignoring case, e.g. "q1" in the JSON fills
			// question "Q1".
			for (Question question : answers.questions) {
				// for each Answer from the JSON, match an id in the question answers
				JSONArray jsonAnswers = responseJson.getJSONArray("answers");

				for (int ii=0; ii<jsonAnswers.length(); ii++) {
					JSONObject answer = jsonAnswers.getJSONObject(ii);
					// Entries lacking either id or answer are ignored rather than treated as
					// errors.
					if  ((answer.has("id"))&&(answer.has("answer"))) {
						if (answer.getString("id").equalsIgnoreCase(question.surveyQuestionId)) {

							JSONArray selections = answer.getJSONArray("answer");
							// The question is enabled only when at least one selection is added;
							// an empty answer array leaves enabled as the template set it.
							for (int iS=0; iS<selections.length(); iS++) {
								question.addSelected(selections.getString(iS));
								question.enabled = true;
							}

							// A saved hint replaces the template hint only when it is non-empty.
							if ((!answer.isNull("hint"))&&(!TextUtils.isEmpty(answer.getString("hint")))) {
								question.hint = answer.getString("hint");
								question.hasHint = true;
								Log.d("SurveyMaker", question.hint); 
							}
						}
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return answers;
	}




	/**
	 * Builds a new SurveyAnswers from a template JSON string. A missing meta, surveyTemplateId,
	 * name or questions array throws JSONException to the caller, and so does any JSONException
	 * raised while reading a question, which aborts the whole parse. A question lacking id,
	 * question or answerType is only logged and skipped, and any other exception drops just that
	 * question.
	 */
	public static SurveyAnswers parseSurvey(String templateJson) throws JSONException {
		SurveyAnswers answers = new SurveyAnswers();

		JSONObject templateJsonObject = new JSONObject(templateJson);
		JSONObject metaJson = templateJsonObject.getJSONObject(metaKey);		// REQUIRED meta
		answers.surveyTemplateId = metaJson.getString("surveyTemplateId");	// REQUIRED Template ID
		answers.title = metaJson.getString("name");					// REQUIRED template name
		// meta surveyUploadUri and createdBy belong to saved answers (mergeAnswers), not to the template

		answers.questions = new ArrayList<Question>();

		JSONArray questionsJson = templateJsonObject.getJSONArray("questions");

		// Iterate over the questions in the survey JSON
		for (int ii = 0; ii < questionsJson.length(); ii++) {

			JSONObject questionJson = questionsJson.getJSONObject(ii);
			try {	
				Question question = null;

				// These presence checks run before the other reads so the log can name the index
				// and id of the bad entry.
				if (!questionJson.has(idKey)) {
					Log.e("SurveyMaker", "Survey JSON question at index ["+ii+"] is missing 'id', skipping question.");
					continue;
				}
				String id = questionJson.getString(idKey);

				if (!questionJson.has(questionKey)) {
					Log.e("SurveyMaker", "Survey JSON question id '"+id+"' at index ["+ii+"] is missing 'question', skipping question.");
					continue;
				}
				if (!questionJson.has(answerTypeKey)) {
					Log.e("SurveyMaker", "Survey JSON question id '"+id+"' at index ["+ii+"] is missing 'answerType', skipping question.");
					continue;
				}

				// SETUP QUESTION TYPE
				String  typeString = questionJson.getString(answerTypeKey);
				// Comparisons are case-sensitive: "YesNo" does not match yesNo and falls through
				// to Q_NONE.
				if (typeString.equals(yesNoType)) {
					question = new Question(QuestionType.Q_BOOLEAN, answers.getUuid(), id);
				} else if (typeString.equals(textType)) {
					question = new Question(QuestionType.Q_TEXT, answers.getUuid(), id);
				} else if (typeString.equals(integerType)) {
					question = new Question(QuestionType.Q_NUMERIC, answers.getUuid(), id);
				} else if (typeString.equals(chooseOneType) || typeString.equals(chooseMultipleType)) {
					// options is required for both selection types; a missing array, or an option
					// lacking answer or display, raises JSONException, which fails the whole
					// parse. Each option becomes a map with "key" as the stored answer and "value"
					// as the display text, e.g. {"answer":"A","display":"Yes"} gives key=A,
					// value=Yes.
					JSONArray optionsJson = questionJson.getJSONArray(optionsKey);
					if (typeString.equals(chooseMultipleType)) {
						question = new Question(QuestionType.Q_MULTIPLE_SELECTION, answers.getUuid(), id);
					} else {
						question = new Question(QuestionType.Q_SINGLE_SELECTION, answers.getUuid(), id);
					}
					question.options = new ArrayList<HashMap<String,String>>();

					for (int jj = 0; jj < optionsJson.length(); jj++) {
						HashMap<String,String> option = new HashMap<String, String>();
						JSONObject optionJson = optionsJson.getJSONObject(jj);
						option.put("key", optionJson.getString("answer"));
						option.put("value", optionJson.getString("display"));
						question.options.add(option);
					}
				} else if (typeString.equals(dateType)) {
					question = new Question(QuestionType.Q_DATE, answers.getUuid(), id);
				} else {
					question = new Question(QuestionType.Q_NONE, answers.getUuid(), id);
				}

				question.title = questionJson.getString(questionKey);
				question.setKey(id);
				// enabled starts from the template default; without the key both fields keep
				// whatever the Question constructor set.
				if (questionJson.has(enabledByDefaultKey)) {
					question.enabledByDefault = questionJson.getBoolean(enabledByDefaultKey);
					question.enabled = questionJson.getBoolean(enabledByDefaultKey);
				}
				// hasHint is set even for an empty hint string, whereas mergeAnswers ignores empty
				// hints.
				if (questionJson.has(hintKey)) {
					question.hint = questionJson.getString(hintKey);
					question.hasHint = true;
				}
				if (questionJson.has(requiredKey)) {
					question.required = questionJson.getBoolean(requiredKey);
				}
				
				if (questionJson.has(answerRequiresPicsKey)) {
					JSONObject questionsRequiringPics = questionJson.getJSONObject(answerRequiresPicsKey);
					// An empty "answerRequiresPics" object makes names() return null, so length()
					// throws; the generic catch below then drops this question without stopping
					// the parse. Each key is an answer value, e.g.
					// {"No":{"minPics":2,"maxPics":20}} becomes setRange("no", 2, 20), as yes/no
					// answers are stored in lower case.
					// Both minPics and maxPics are required.
					JSONArray names = questionsRequiringPics.names();
					for (int iii=0; iii<names.length(); iii++) {
						String key = names.getString(iii);
						JSONObject valuesJson = questionsRequiringPics.getJSONObject(key);
						question.setRange(question.type == QuestionType.Q_BOOLEAN ? key.toLowerCase() : key, valuesJson.getInt("minPics"),  valuesJson.getInt("maxPics"));
					}
				}

				// Maps an answer value to the ids of the questions it enables, e.g.
				// {"Yes":["Q2","Q3"]} stores "Yes" with [Q2, Q3]. Unlike answerRequiresPics, the
				// key keeps its case even for yes/no questions. An empty object here also makes
				// names() return null, dropping the question.
				if (questionJson.has(answerEnablesKey)) {
					JSONObject questionAnswersEnabled = questionJson.getJSONObject(answerEnablesKey);
					JSONArray names = questionAnswersEnabled.names();
					for (int iii=0; iii<names.length(); iii++) {
						String key = names.getString(iii);
						JSONArray valuesJson = questionAnswersEnabled.getJSONArray(key);
						String[] values = new String[valuesJson.length()];
						for (int kk=0; kk<valuesJson.length(); kk++) {
							values[kk] = valuesJson.getString(kk);
						}
						question.answerEnables.put(key, values);
					}
				}

				// Maps a parameter name to the values that enable the question, e.g.
				// {"PARAMETER":["true"]}, with values copied in order as strings.
				if (questionJson.has(enabledByParameterKey)) {
					JSONObject enablingParameters = questionJson.getJSONObject(enabledByParameterKey);
					JSONArray names = enablingParameters.names();
					for (int iii=0; iii<names.length(); iii++) {
						String key = names.getString(iii);
						JSONArray valuesJson = enablingParameters.getJSONArray(key);
						String[] values = new String[valuesJson.length()];
						for (int kk=0; kk<valuesJson.length(); kk++) {
							values[kk] = valuesJson.getString(kk);
						}
						question.enabledByParameter.put(key, values);
					}
				}

				if (question != null) {
					answers.questions.add(question);
				}
			}
			catch (JSONException e) {
				if (ii >= 0) {
					Log.e("SurveyMaker", "Error at question index: ["+ii+"]");
				}
				Log.e("SurveyMaker", e.toString());
				// Rethrowing makes a value of the wrong type or a missing required field fail the
				// whole template instead of silently losing a question.
				throw e;
			}
			catch (Exception e) {
				if (ii >= 0) {
					Log.e("SurveyMaker", "Error at question index: ["+ii+"]");
				}
				// Other failures are logged and the question is left out, so parsing continues
				// with the next index.
				Log.e("SurveyMaker", e.toString());
			}
		}
		
		// Every survey ends with the answer review question
		Question reviewQuestion = new Question(QuestionType.Q_ANSWERS, answers.getUuid(), "_ANSWER_REVIEW_");
		// Added after all template questions so it is always last; answersToJson skips it by this
		// id.
		answers.questions.add(reviewQuestion);
						
		return answers;
	}


	/**
	 * Serialises answers in the answers JSON format that mergeAnswers reads back. With isUpload
	 * true, createdBy and error are left out; saved copies keep them, with error placed at top
	 * level beside meta. JSON failures in meta or in a single answer are logged and skipped, so
	 * they never reach the caller.
	 */
	public static JSONObject answersToJson(SurveyAnswers answers, boolean isUpload) {
		JSONObject returnSurveyJson = new JSONObject();

		JSONObject metaJson = new JSONObject();
		try {
			if (!isUpload) {
				if (!TextUtils.isEmpty(answers.createdBy)) {
					metaJson.put("createdBy", answers.createdBy);
				}
				if (!TextUtils.isEmpty(answers.error)) {
					returnSurveyJson.put("error", answers.error);
				}
			}
			metaJson.put("surveyId", answers.getUuid());
			metaJson.put("surveyTemplateId", answers.surveyTemplateId);
			metaJson.put("parentId", answers.parentId);
			metaJson.put("currentQuestionIndex", answers.currentIndex);
			metaJson.put("surveyUploadUri", answers.uploadUri);
			returnSurveyJson.put("meta", metaJson);
		} catch (JSONException e1) {
			Log.e("SurveyMaker", "answersToJSON exception: "+e1.getMessage());
		}

		// Answer List!!!!
		JSONArray answerJsons = new JSONArray();

		for (int ii=0; ii <answers.questions.size(); ii++) {
			Question question = answers.questions.get(ii);

			// Only enabled questions with a selection list are written; the _FINISH_ and
			// _ANSWER_REVIEW_ entries are skipped by id.
			if ((question.enabled == false) || (question.getSelected() == null) || (question.surveyQuestionId.equals("_FINISH_"))
				|| (question.surveyQuestionId.equals("_ANSWER_REVIEW_"))) {
				continue;
			}
			try {
				JSONObject answerJson = new JSONObject();
				answerJson.put("id", question.surveyQuestionId);
				answerJson.put("answer", new JSONArray(question.getSelected() ));
				// picIds is written only when the question holds at least one entry, so an answer
				// without any has no picIds key.
				if ((question.answers != null) && (question.answers.size() > 0))
					answerJson.put("picIds", new JSONArray(question.answers ));
				// A hint is written even when empty; mergeAnswers then ignores it on reading.
				if (question.hint != null) {
					answerJson.put("hint", question.hint);
				}
				answerJsons.put(answerJson);
			} catch (JSONException e) {
				Log.e("SurveyMaker", "answersToJSON exception: "+e.getMessage());
			}
		}

		try {
			returnSurveyJson.put("answers", answerJsons);
		} catch (JSONException e1) {
			Log.e("SurveyMaker", "answersToJSON  exception: "+e1.getMessage());
		}
		return returnSurveyJson;
	}



	/**
	 * Sets uploads rows whose parentId is this survey and whose status is PENDING_SURVEY_COMPLETE
	 * to PENDING_UPLOAD, then deletes every saved answers row for the survey. Each step's row
	 * count is logged through DbLogger; a count of zero is logged, not treated as an error.
	 */
	public static void cleanUpAfterUpload(Context context, String surveyId) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("uploadStatus", "PENDING_UPLOAD");
		int picRowsUpdated = contentResolver.update(UploadsProvider.contentUri, cv, 
				"parentId=? AND uploadStatus=?", 
				new String[]{surveyId, "PENDING_SURVEY_COMPLETE"});
		DbLogger.addLog(contentResolver, "surveyUploadCompleteCleanUp picRowsUpdated="+picRowsUpdated+" surveyId:"+surveyId);

		int answerRowsUpdated = contentResolver.delete(AnswersProvider.contentUri,
				"surveyId=?", 
				new String[]{surveyId});
		DbLogger.addLog(contentResolver, "surveyUploadCompleteCleanUp answersDeleted="+answerRowsUpdated+" surveyId:"+surveyId);
	}



	/**
	 * Keeps one answers row per surveyId: it updates the row for that id and inserts only when no
	 * row was updated, so the first save of a survey inserts and later saves replace its JSON and
	 * lastUpdateTime. meta must hold surveyId, surveyTemplateId and parentId, or JSONException is
	 * thrown before anything is written.
	 */
	public static void saveAnswers(Context context, JSONObject answerJson, String surveyUploadUri) throws JSONException {
		JSONObject metaJson = answerJson.getJSONObject("meta");
		String surveyId = metaJson.getString("surveyId");
		String surveyTemplateId = metaJson.getString("surveyTemplateId");
		String parentId = metaJson.getString("parentId");

		ContentValues cv = new ContentValues();
		cv.put("surveyId", surveyId);
		cv.put("parentId", parentId);
		cv.put("surveyTemplateId", surveyTemplateId);
		cv.put("surveyAnswerJSON", answerJson.toString());
		// The column is named surveyUpdateUri but receives the upload URI passed in, not one read
		// from the JSON.
		cv.put("surveyUpdateUri", surveyUploadUri);
		// Wall-clock time of this save in epoch milliseconds.
		cv.put("lastUpdateTime", System.currentTimeMillis());

		int rowsUpdated = context.getContentResolver().update(AnswersProvider.contentUri, cv, 
				"surveyId=?",  new String[]{surveyId});
		
		if (rowsUpdated == 0) {
			context.getContentResolver().insert(AnswersProvider.contentUri, cv);
		}
	}






}
