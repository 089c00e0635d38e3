/*
 * Runs a survey screen that shows one question at a time. onCreate checks the intent extras,
 * loadSurvey parses the template and merges answers from the intent, saved state or the answers
 * provider, and updateEnabledQuestions then switches questions on from business data and selected
 * answers. Moving between pages recomputes answer-driven dependencies and calls showQuestion,
 * which swaps the page in the ViewSwitcher, queries the photos taken for that question and
 * refreshes the photo-count controls. The SurveyAnswers object is the shared state: its
 * currentIndex, questions, enabledCount and uploadUri are read and written by most methods here.
 * submitSurvey checks required questions, writes or updates an upload row and saves answers before
 * finishing, while answersHash decides whether leaving needs a confirm dialog.
 */
package com.lanralor.survey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.AnimResources;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.GpsTrackingManager;
import com.lanralor.mobile.service.LocationCallback;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.UploadListActivity;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.survey.model.Question;
import com.lanralor.survey.model.SurveyAnswers;
import com.lanralor.survey.json.SurveyJson;
import com.lanralor.survey.provider.AnswersProvider;
import com.lanralor.survey.questions.QuestionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that walks through one survey a question at a time. It tracks enabled questions and
 * per-question photo counts, saves answers, and queues the survey as an upload row on submit.
 */
public class SurveyActivity extends SherlockActivity implements
		LocationCallback, QuestionNavigator {

	/**
	 * Hash of survey.questions taken at the end of loadSurvey, or restored from saved state. The
	 * back key and the home/exit items compare it with the current hash to tell whether answers
	 * changed.
	 */
	private int answersHash = 0;
	/**
	 * Set from the SURVEY_COMPLETE extra. When true, the last question is pinned, its buttons are
	 * disabled, navigation is hidden and no load notices are shown.
	 */
	private boolean surveyComplete = false;

	private String workOrderLabel = "Work Order";
	private String surveyLabel = "Survey";

	/**
	 * Adds the debug menu items (delete answers, delete templates, exit) when true.
	 */
	private boolean debugMode = false;
	/**
	 * True when the activity is recreated from saved state. It keeps the instructions dialog and
	 * the load notices from showing again.
	 */
	private boolean restarted = false;

	SurveyAnswers survey;
	GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;

	/**
	 * Text colour used when the photo count is within the required range.
	 */
	protected int greenColor = Color.parseColor("#4B944B");

	private Bundle intentExtras;
	private Bundle businessData;
	private PicMetaData picMetaData;

	private Button takePhotosButton;
	private Button reviewPhotosButton;
	private Gallery gallery;
	private Cursor photoCursor;

	private TextView locationText;
	private TextView requiredPicsText;
	private ViewGroup photoControlsLayout;
	private ImageButton photoControlsButton;
	private Button prevButton;
	private Button nextButton;
	private SeekBar progressSeekBar;
	private ViewSwitcher pageSwitcher;
	private Animation pushLeftIn;
	private Animation pushLeftOut;
	private Animation pushRightIn;
	private Animation pushRightOut;

	/**
	 * Extras that onCreate requires in the intent. Any that are absent are appended to the
	 * missing-keys error message.
	 */
	public static String surveyTemplateKeys[] = { "SURVEY_TEMPLATE",
			"BUSINESS_DATA" };

	// enables the question when a business data value matches one of its triggers
	private void applyBundleMatch(Question question, Bundle bundle) {
		// question.enabledByParameter maps business-data keys to trigger values. The first match makes the
		// question enabled, records that key as a pending source, and stops.
		if (bundle != null && !question.enabledByParameter.isEmpty()) {
			for (Map.Entry<String, String[]> entry : question.enabledByParameter.entrySet()) {
				String key = entry.getKey();
				String[] values = entry.getValue();

				if (!bundle.containsKey(key))
					continue;

				for (String value : values) {
					// Trigger values are compared case-sensitively here, unlike answer keys in
					// updateDependentQuestions, which ignore case.
					if (bundle.getString(key).equals(value)) {
						question.enabled = true;
						question.addPending(key);
						return;
					}
				}
			}
		}
	}

	private View createPageView(int index) {
		// For a completed survey, currentIndex is forced to the last question before the view is
		// built, so that question is always the one shown.
		if (surveyComplete)
			survey.currentIndex = survey.questions.size() - 1;

		QuestionView qview = QuestionView.create(this, this,
				survey.getCurrentQuestion(), survey.questions);

		// Only direct children of the question view that are Buttons are disabled, which stops
		// answers on a completed survey from being changed through them.
		if (surveyComplete) {
			for (int i = 0; i < qview.getChildCount(); i++) {
				View child = qview.getChildAt(i);
				if (child instanceof Button) {
					child.setEnabled(false);
				}
			}
		}

		return qview;
	}

	/**
	 * Runs after loadSurvey so business-data triggers and answer-driven requirements are set
	 * before onCreate looks for the first enabled question.
	 */
	private void updateEnabledQuestions(Bundle bundle) {
		if (survey == null)
			return;
		// Each question first gets the business-data check and then has its own merged answers
		// applied without clearing, so saved answers can switch on their dependents at load time.
		for (Question q : survey.questions) {
			applyBundleMatch(q, bundle);
			updateDependentQuestions(q, false);
		}
	}

	// recomputes which questions are enabled from the answers of the given question
	private void updateDependentQuestions(Question question, boolean clear) {
		// question.answerEnables maps an answer key to the IDs of questions it turns on. Example:
		// {"Yes":[q5,q6], "No":[q6]} with "No" selected gives q5=false and q6=true. A value is
		// true if any selected key triggers it.
		if (survey == null || question == null || question.answerEnables == null)
			return;

		// values maps a target question id to whether any selected answer enables it. labels maps
		// the same id to this question's key, which is copied onto enabled targets below.
		Map<String, Boolean> values = new HashMap<String, Boolean>();
		Map<String, String> labels = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : question.answerEnables.entrySet()) {
			String key = entry.getKey();
			Boolean matches = false;

			for (String selectedKey : question.getSelected())
				if (key.equalsIgnoreCase(selectedKey))
					matches = true;

			for (String value : entry.getValue()) {
				Boolean currMatch = false;
				if (values.containsKey(value))
					currMatch = values.get(value);
				// The new flag is ORed with the stored one, so a target listed under several
				// answer keys stays true if any one of them is selected.
				values.put(value, matches || currMatch);
				labels.put(value, question.getKey());
			}
		}

		survey.enabledCount = 0;
		for (Question q : survey.questions) {
			// Only questions with enabledByDefault false are switched. A pending entry per controlling
			// question keeps a question enabled while any controller still selects it.
			if (q != null && values.containsKey(q.surveyQuestionId) && !q.enabledByDefault) {
				if (values.get(q.surveyQuestionId))
					q.addPending(question.surveyQuestionId);
				else
					q.removePending(question.surveyQuestionId);

				q.enabled = q.hasPending();
			}
			// survey.enabledCount is rebuilt here as the number of enabled questions.
			if (q.enabled) {
				survey.enabledCount++;

				// A switched-on question takes the key of its controlling question from labels.
				if (!q.enabledByDefault && labels.get(q.surveyQuestionId) != null)
					q.setKey(labels.get(q.surveyQuestionId));

			} else if (clear) {
				q.setKey(null);
				q.clearSelected();
			}
		}
	}

	/**
	 * Answers are taken in this order: the answers string (from the intent or saved state), then a
	 * provider lookup by template and parentId, then the template's own values when neither is
	 * given.
	 */
	private void loadSurvey(String jsonString, String parentId, String answers) {
		try {
			// On a parse error, finish() is called but the method continues. survey is then still
			// unset, so the null check below shows the invalid-template toast and returns.
			survey = SurveyJson.parseSurvey(jsonString);
			setTitle(surveyLabel);
			getSupportActionBar().setSubtitle(survey.title);
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(),
					"loadSurvey JSONException in surveyJson: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
			Log.e("AcmeSurveyActivity",
					"loadSurvey JSONException in surveyJson: " + e.getMessage());
			finish();
		}

		if (survey == null || survey.questions == null) {
			Toast.makeText(getApplicationContext(),
					"Invalid " + surveyLabel.toLowerCase() + " template.",
					Toast.LENGTH_LONG).show();
			Log.e("AcmeSurveyActivity", "Invalid survey template.");
			finish();
			return;
		}
		// Seek bar positions map one-to-one to question indexes. For example, 10 questions give a
		// maximum of 9.
		progressSeekBar.setMax(survey.questions.size() - 1);
		// All questions start counted as enabled. updateDependentQuestions recounts enabledCount
		// afterwards.
		survey.enabledCount = survey.questions.size();
		if (survey == null) {
			Toast.makeText(getApplicationContext(),
					"Error loading " + surveyLabel.toLowerCase() + ".",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (answers != null) {
				SurveyJson.mergeAnswers(survey, answers);
			} else if (parentId != null) {
				survey.parentId = parentId;

				// Rows are ordered by surveyId, with nulls sorted as if they were 'ZZZZ', which
				// places them after ids that compare lower.
				Cursor cursor = getContentResolver()
						.query(AnswersProvider.contentUri,
								null,
								"surveyTemplateId=? AND parentId=?",
								new String[] { survey.surveyTemplateId,
										survey.parentId },
								"IFNULL(surveyId,'ZZZZ') ASC");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Rows whose column 2 is null are skipped. The walk stops on the last row,
						// so if every row is null there, the last row's answers are used.
						while (cursor.isNull(2)
								&& cursor.getPosition() < cursor.getCount() - 1) {
							cursor.moveToNext();
						}

						String answer = cursor.getString(3);
						SurveyJson.mergeAnswers(survey, answer);

						// If column 5 cannot be read, survey.uploadUri keeps its earlier value.
						try {
							survey.uploadUri = cursor.getString(5);
						} catch (Exception e) {
						}
					}
					cursor.close();
				}
			}
		}
		// Baseline for change detection. onCreate overwrites it with the saved value when the
		// activity is recreated.
		answersHash = survey.questions.hashCode();
	}

	final void togglePhotoControls() {
		// Shows or hides the take/review photo buttons together, driven by photoControlsButton.
		if (photoControlsLayout.getVisibility() == View.GONE)
			photoControlsLayout.setVisibility(View.VISIBLE);
		else
			photoControlsLayout.setVisibility(View.GONE);
	}

	private void submitSurvey() {
		// Answers are saved before validation, so an incomplete survey is still stored when the
		// required-question check stops the submit.
		saveAnswers();

		// A question blocks the submit when it is enabled and required and either has no selection
		// or its photo count fails isValidCount.
		for (Question q : survey.questions) {
			if (q != null
					&& q.enabled
					&& q.required
					&& ((q.getSelected() == null || q.getSelected().size() == 0) || !q
							.isValidCount(getContentResolver()))) {
				Toast.makeText(
						this,
						"Please complete all required questions before submitting the "
								+ surveyLabel.toLowerCase() + ".",
						Toast.LENGTH_LONG).show();
				// Steps back to the first incomplete enabled, required question with the backward
				// animation.
				pageSwitcher.setInAnimation(pushRightIn);
				pageSwitcher.setOutAnimation(pushRightOut);
				showQuestion(q);
				return;
			}
		}

		Location location = CertifiedLocationManager
				.getInstance(getApplicationContext()).getBestLocation();
		UploadVO upload = picMetaData.applyLocation(location,
				picMetaData.targetLocation);
		upload.uploadStatus = "PENDING_UPLOAD";
		// The upload values are built from the survey's answers plus the location-stamped
		// metadata, with the status set to pending.
		ContentValues values = survey.buildUpload(getContentResolver(), upload);

		Uri result = null;
		int changed = 0;
		// survey.uploadUri holds the upload row URI from an earlier submit. Updating that row resets
		// failureCount and triggers a retry instead of adding a second row.
		if (survey.uploadUri != null) {
			result = Uri.parse(survey.uploadUri);
			values.put("failureCount", 0);
			changed = getContentResolver().update(result, values, null, null);
		}

		// When nothing was updated (no earlier URI, or that row no longer exists), a new upload
		// row is inserted instead.
		if (changed > 0) {
			sendBroadcast(new Intent(getPackageName() + ".RETRY_FAILED"));
		} else {
			result = getContentResolver().insert(UploadsProvider.contentUri,
					values);
		}

		if (result != null) {
			Toast.makeText(this, surveyLabel + " saved for upload.",
					Toast.LENGTH_SHORT).show();
			// The upload URI is saved again with the answers. loadSurvey reads it back from the
			// answers row, so a later submit of this survey updates the same upload row.
			survey.uploadUri = result.toString();
			saveAnswers();
			getApplicationContext().sendBroadcast(
					new Intent(UploadService.checkUploadsAction));
			finish();
		} else {
			Toast.makeText(this,
					"Error saving " + surveyLabel.toLowerCase() + "!",
					Toast.LENGTH_LONG).show();
		}

	}

	final void saveAnswers() {
		try {
			// Serialises the current selections. The meta object is then stamped with who created
			// the answers before it is stored under uploadUri.
			JSONObject jsonObject = SurveyJson.answersToJson(survey, false);

			JSONObject meta = jsonObject.getJSONObject("meta");

			// keep createdBy when it marks a validation error
			if (!(meta.has("createdBy") && "validationError"
					.equals(meta.getString("createdBy"))))
				meta.put("createdBy", "user");

			SurveyJson.saveAnswers(this, jsonObject, survey.uploadUri);
		} catch (Exception e) {
			DbLogger.addLog(getContentResolver(),
					"Unable to save " + surveyLabel.toLowerCase()
							+ " answers, exception: " + e.getMessage());
		}
	}

	final void showQuestion(Question question) {
		// Both buttons are re-enabled first. The bounds check below then disables Previous on the
		// first question or Next on the last.
		nextButton.setEnabled(true);
		prevButton.setEnabled(true);

		survey.setCurrentQuestion(question);

		View view = createPageView(survey.currentIndex);

		if (view != null) {
			// The new page is added beside the old one, and showNext animates with whatever in/out
			// animations the caller set. onUpdate is then called on the outgoing page before it is
			// removed, leaving a single child.
			pageSwitcher.addView(view);
			if (pageSwitcher.getChildCount() > 1) {
				pageSwitcher.showNext();
				((QuestionView) pageSwitcher.getChildAt(0)).onUpdate();
				pageSwitcher.removeViewAt(0);
			}
			progressSeekBar.setProgress(survey.currentIndex);

			if (survey.currentIndex == 0) {
				prevButton.setEnabled(false);
			} else if (survey.currentIndex == survey.questions.size() - 1) {
				nextButton.setEnabled(false);
			}
		}

		// load gallery
		if (question.hasRanges()) {
			String[] projection = new String[] { "_id", "recNo" };
			String[] selectionArgs = new String[] { question.parentId,
					question.surveyQuestionId };
			photoCursor = managedQuery(UploadsProvider.contentUri, projection,
					"parentId=? AND surveyQuestionId=?",
					selectionArgs, null);
			gallery.setAdapter(new ThumbnailAdapter(this, this, photoCursor));
		}

		updatePhotoControls(question);
	}

	private void openWorkOrderDetails() {
		// The work order number comes from the KEY_2 business-data value. The certification range
		// is always passed, and GPS extras are added only when a best location exists.
		String recNo = businessData.getString("KEY_2");
		Intent intent = new Intent(this, WorkOrderDetailsActivity.class);
		intent.putExtra("WO_NUMBER", recNo);

		CertifiedLocationManager certifiedLocationManager = CertifiedLocationManager
				.getInstance(this);
		Location location = certifiedLocationManager.getBestLocation();
		intent.putExtra("WO_CERT_RANGE", certifiedLocationManager.getRangeMeters());

		if (location != null) {
			intent.putExtra("GPS_LAT", location.getLatitude());
			intent.putExtra("GPS_LNG", location.getLongitude());
			intent.putExtra("GPS_ACCURACY", location.getAccuracy());
		}
		// CLEAR_TOP brings an existing details screen forward, and finish() closes this survey
		// behind it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// shows how many photos the question needs; returns whether the taken count fits
	private boolean updatePhotoControls(Question question) {
		// Stays true for questions without photo ranges. For questions with ranges, it becomes
		// false when no cursor exists or the count falls outside min..max.
		boolean valid = true;

		requiredPicsText.setVisibility(View.GONE);
		photoControlsButton.setVisibility(View.GONE);

		if (question.hasRanges()) {
			String text;
			photoControlsButton.setVisibility(View.VISIBLE);
			requiredPicsText.setVisibility(View.VISIBLE);
			int min = 0;
			int max = 0;

			boolean answerFound = false;
			for (String ans : question.getSelected()) {
				answerFound |= question.hasRange(ans) || answerFound;
			}

			// With a selected answer that has its own range, the limits come from
			// getMinCount/getMaxCount. Otherwise the '*' range applies, and otherwise both stay 0.
			if (question.getSelected() != null && question.getSelected().size() > 0 && answerFound) {
				min = question.getMinCount();
				max = question.getMaxCount();
			} else if (question.hasRange("*")) {
				min = question.getMin("*");
				max = question.getMax("*");
			}

			int num = 0;
			if (photoCursor != null) {
				num = photoCursor.getCount();
				if (num < min || num > max)
					valid = false;
			} else {
				valid = false;
			}

			if (requiredPicsText != null) {
				// Example: min 2, max 4 and 3 photos taken gives green text reading "2 to 4 photos
				// required. [3 taken]". With min and max both 3 and 1 taken, it gives red text
				// reading "3 photos required. [1 taken]".
				if (min > 0 || max > 0) {
					if (min == max)
						text = max + " photos required.";
					else
						text = min + " to " + max + " photos required.";
				} else {
					// When no photos are needed, the take/review controls are hidden even if they
					// were toggled open.
					text = "No photos required.";
					photoControlsLayout.setVisibility(View.GONE);
				}

				if (valid)
					requiredPicsText.setTextColor(greenColor);
				else
					requiredPicsText.setTextColor(Color.RED);

				if (num > 0)
					text += " [" + num + " taken]";

				requiredPicsText.setText(text);
			}

		} else {
			photoControlsLayout.setVisibility(View.GONE);
		}

		return valid;
	}

	final void takePhotos() {
		launchCamera(survey.getCurrentQuestion());
	}

	final void reviewPhotos() {
		openUploadList(survey.getCurrentQuestion());
	}

	/*
	 * Interfaces
	 */

	@Override
	public void onSubmit() {
		submitSurvey();
	}

	@Override
	public void onLocationChanged(Location location) {
		CertifiedLocationManager.getInstance(getApplicationContext())
				.updateStatusView(getApplicationContext(), locationText);
	}

	@Override
	public void onQuestionShown(Question question) {
		showQuestion(question);
	}

	/**
	 * Dependencies are recomputed with clearing first, so stepping forward after changing an
	 * answer drops selections on questions it has just disabled.
	 */
	public void skipToNextEnabled() {
		for (Question question : survey.questions) {
			updateDependentQuestions(question, true);
		}
		
		pageSwitcher.setInAnimation(pushLeftIn);
		pageSwitcher.setOutAnimation(pushLeftOut);
		// currentIndex itself is advanced on each step. The loop stops at the first later enabled
		// question.
		for (int i = survey.currentIndex; i < survey.questions.size() - 1; i++) {
			Question q = null;
			if ((q = survey.questions.get(++survey.currentIndex)) != null
					&& q.enabled) {
				showQuestion(q);
				break;
			}
		}
	}

	@Override
	public void onSpeechRequested(Question question) {
		// Free-form speech recognition is started with request code 3. Its first result is applied
		// to the current question in onActivityResult.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    startActivityForResult(intent, 3);
	}

	public void skipToPreviousEnabled() {
		for (Question question : survey.questions) {
			updateDependentQuestions(question, true);
		}
		
		pageSwitcher.setInAnimation(pushRightIn);
		pageSwitcher.setOutAnimation(pushRightOut);
		// A local index is used, so currentIndex changes only when an earlier enabled question is
		// found.
		for (int i = survey.currentIndex; i > 0;) {
			Question q = null;
			if ((q = survey.questions.get(--i)) == null) {
				continue;
			}
			if (q.enabled) {
				survey.currentIndex = i;
				showQuestion(q);
				break;
			}
		}
	}

	@Override
	public void onQuestionChanged(Question question) {
		// A changed answer can select a different photo range, so the required-photo text is
		// recomputed.
		updatePhotoControls(question);
	}

	public void launchCamera(Question question) {
		String action = getPackageName() + ".TAKE_PICTURES";
		Intent cameraIntent = new Intent(action);
		cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// The business data is cloned so the survey-specific keys added for the camera do not
		// change this activity's own bundle.
		Bundle resultBundle = (Bundle) businessData.clone();
		resultBundle.putString("PARENT_ID", survey.getUuid());
		resultBundle.putString("SURVEY_TEMPLATE_ID",
				survey.surveyTemplateId);
		resultBundle.putString("SURVEY_QUESTION_ID",
				question.surveyQuestionId);
		resultBundle.putString("EVIDENCE_TYPE", "Survey");

		cameraIntent.putExtra("BUSINESS_DATA", resultBundle);

		Bundle cameraFlags = new Bundle();
		cameraFlags.putBoolean("SHOW_SERVICES", false);
		cameraFlags.putBoolean("SHOW_EVIDENCE_TYPES", false);
		cameraIntent.putExtra("CAMERA_FLAGS", cameraFlags);

		try {
			// Request code 1. onActivityResult refreshes the photo count when it returns
			// RESULT_OK.
			startActivityForResult(cameraIntent, 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Camera Activity Not Found",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void openUploadList(Question question) {
		Intent retrieveIntent = new Intent(this, UploadListActivity.class);
		retrieveIntent.putExtra("parentId", survey.getUuid());
		if (question != null && question.surveyQuestionId != null)
			retrieveIntent.putExtra("surveyQuestionId",
					question.surveyQuestionId);
		try {
			retrieveIntent.putExtra("ALLOW_RETRY", false);
			// Request code 2, with retries turned off in the upload list.
			startActivityForResult(retrieveIntent, 2);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(),
					"Upload Manager Activity Not Found", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/*
	 * Overrides
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		String imageUri = null;
		// Camera result: the returned image URI is toasted and the photo controls are recounted
		// from the current question's cursor.
		if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			Bundle extras = returnIntent.getExtras();
			if (extras != null) {
				imageUri = extras.getString("imageUri");

				Toast.makeText(getApplicationContext(),
						"imageUri: " + imageUri,
						Toast.LENGTH_SHORT).show();
				updatePhotoControls(survey.getCurrentQuestion());
			}
		}
		else if (requestCode == 3 && resultCode == RESULT_OK) {
	        // Speech result: the first recognised phrase becomes the current question's selection.
	        ArrayList<String> results = returnIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

	        Question question = survey.getCurrentQuestion();
	        if(question != null) {
	        	Toast.makeText(this, results.get(0), Toast.LENGTH_SHORT).show();
	        	question.setSelected(results.get(0));
	        }
	    }
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// RESTARTED is written as true by onSaveInstanceState, so any recreation counts as a
		// restart.
		if (savedInstanceState != null) {
			restarted = savedInstanceState.getBoolean("RESTARTED", false);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		intentExtras = getIntent().getExtras();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(),
				"Work Order");
		surveyLabel = prefs.getString(ConfigKey.survey_label.toString(),
				"Survey");
		debugMode = prefs.getBoolean(ConfigKey.debug.toString(), false);

		String surveyTemplate = null, surveyAnswer = null, parentId = null;

		if (intentExtras != null) {
			businessData = intentExtras.getBundle("BUSINESS_DATA");

			if (businessData == null) {
				Toast.makeText(getApplicationContext(),
						"Error, missing BUSINESS_DATA bundle.",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Required business-data keys are checked by PicMetaData, and the template keys in
			// surveyTemplateKeys are checked on the extras. Any missing name aborts with a toast.
			picMetaData = PicMetaData.fromBundle(businessData);

			String missingKeys = PicMetaData.findMissingKeys(businessData);

			for (String key : surveyTemplateKeys) {
				if (!intentExtras.containsKey(key))
					missingKeys += " " + key;
			}

			if (!TextUtils.isEmpty(missingKeys)) {
				String msg = "Error, Required Keys Missing: " + missingKeys;
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}

			surveyTemplate = intentExtras.getString("SURVEY_TEMPLATE");
			surveyAnswer = intentExtras.getString("SURVEY_ANSWERS");

			parentId = businessData.getString("PARENT_ID");

			if (surveyTemplate == null) {
				Toast.makeText(
						getApplicationContext(),
						"Unable to load "
								+ surveyLabel
								+ ". You may need to refresh your "
								+ workOrderLabel + "s.", Toast.LENGTH_LONG)
						.show();
				DbLogger.addLog(getContentResolver(),
						"Error, missing SURVEY_TEMPLATE");
				finish();
				return;
			}

			// Read here so that loadSurvey, createPageView and the menu see it before the survey
			// is built.
			surveyComplete = intentExtras.getBoolean("SURVEY_COMPLETE", false);

			// Display special instructions if present and not displayed yet
			if (intentExtras.containsKey("SERVICE_INSTRUCTIONS")
					&& !restarted) {
				String message = intentExtras.getString("SERVICE_INSTRUCTIONS");
				Bundle bundle = new Bundle();
				bundle.putString("TITLE", "Instructions");
				bundle.putString("HTML", message);
				// Dialog 5 is the HTML dialog, which reads TITLE and HTML from this bundle.
				showDialog(5, bundle);
			}

		} else {
			Toast.makeText(getApplicationContext(),
					"Error, Required extras not found in intent.",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Views are bound only after every extra has been checked, because each earlier failure
		// path finishes and returns before this point.
		setContentView(ResourceLayouts.survey);

		gestureDetector = new GestureDetector(new SwipeGestureListener(this));
		touchListener = new SurveyTouchListener(this);

		photoControlsButton = (ImageButton) this
				.findViewById(ResourceIds.photoControlsBtn);
		locationText = (TextView) this.findViewById(ResourceIds.locationTxt);
		prevButton = (Button) this.findViewById(ResourceIds.prevBtn);
		nextButton = (Button) this.findViewById(ResourceIds.nextBtn);
		pageSwitcher = (ViewSwitcher) this.findViewById(ResourceIds.switcher);

		pageSwitcher.setOnTouchListener(touchListener);

		pushLeftIn = AnimationUtils.loadAnimation(this, AnimResources.push_left_in);
		pushLeftOut = AnimationUtils.loadAnimation(this, AnimResources.push_left_out);
		pushRightIn = AnimationUtils.loadAnimation(this, AnimResources.push_right_in);
		pushRightOut = AnimationUtils.loadAnimation(this, AnimResources.push_right_out);

		pageSwitcher.setInAnimation(pushLeftIn);
		pageSwitcher.setOutAnimation(pushLeftOut);

		progressSeekBar = (SeekBar) this.findViewById(ResourceIds.seekBar);
		progressSeekBar.setOnSeekBarChangeListener(new SurveySeekBarListener(this));

		photoControlsButton.setOnClickListener(new PhotoControlsClickListener(this));
		prevButton.setOnClickListener(new PreviousClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));

		requiredPicsText = (TextView) findViewById(ResourceIds.requiredPicsTextView);
		photoControlsLayout = (ViewGroup) findViewById(ResourceIds.photoControlsLayout);

		takePhotosButton = (Button) findViewById(ResourceIds.takePhotosBtn);
		takePhotosButton.setOnClickListener(new TakePhotosClickListener(this));

		reviewPhotosButton = (Button) findViewById(ResourceIds.reviewPhotosBtn);
		reviewPhotosButton.setOnClickListener(new ReviewPhotosClickListener(this));

		gallery = (Gallery) findViewById(ResourceIds.gallery);

		// Answers kept in saved state override the intent's answers. ANSWERS_HASH is restored
		// after loadSurvey so the change baseline from the first launch survives recreation.
		if (surveyTemplate != null) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("SURVEY_ANSWERS"))
				surveyAnswer = savedInstanceState.getString("SURVEY_ANSWERS");

			loadSurvey(surveyTemplate, parentId, surveyAnswer);

			if (savedInstanceState != null) {
				answersHash = savedInstanceState.getInt("ANSWERS_HASH", 0);
			}
		}

		// Runs whenever the activity gets this far, because loadSurvey can finish() without
		// stopping onCreate. It returns early if survey is null.
		updateEnabledQuestions(businessData);

		if (survey != null) {
			// Opens on the first enabled question when the current one is disabled.
			if (survey.getCurrentQuestion() != null && !survey.getCurrentQuestion().enabled) {
				skipToNextEnabled();
			}

			if (!restarted) {
				// Only one notice is shown. Precedence is survey errors (2), then default answers
				// (3), then restored user answers (4). None is shown for a completed survey.
				if (!TextUtils.isEmpty(survey.error)) {
					if (!surveyComplete)
						showDialog(2);
				} else if ("default".equals(survey.createdBy)) {
					if (!surveyComplete)
						showDialog(3);
				} else if ("user".equals(survey.createdBy)) {
					if (!surveyComplete)
						showDialog(4);
				}
			}
		}

		Intent service = new Intent(this, UploadService.class);
		// Starts the upload service so rows queued by submitSurvey can be processed.
		startService(service);

	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// The message is left empty here and filled from survey.error in onPrepareDialog each time
		// the dialog is shown.
		case 2:
			dialog = builder
					.setTitle("Your " + surveyLabel.toLowerCase()
							+ " has errors").setMessage("")
					.setPositiveButton("OK", null).create();
			break;
		case 3:
			dialog = builder
					.setTitle("New " + surveyLabel)
					.setMessage(
							"Default answers for this "
									+ surveyLabel.toLowerCase()
									+ " have been loaded for your convenience.")
					.setPositiveButton("OK", null).create();
			break;
		case 4:
			dialog = builder
					.setTitle(surveyLabel + " Restored")
					.setMessage(
							"The answers you saved earlier have been restored.")
					.setPositiveButton("OK", null).create();
			break;
		case 1:
			// Save-and-exit confirmation, shown from the back key and the home/exit items when
			// answers changed.
			dialog = builder
					.setTitle("Save and exit this " + surveyLabel + "?")
					.setPositiveButton("Yes", new ExitConfirmListener(this))
					.setNegativeButton("No", new ExitCancelListener(this)).create();
			break;
		case 5:
			// Returned directly, so onPrepareDialog's cast to AlertDialog depends on what the
			// factory builds.
			return DialogFactory.getInstance(getBaseContext()).createDialog(
					DialogFactory.DIALOG_HTML_VIEW, this, args);
		default:
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 match the cases in onOptionsItemSelected. The delete items are left
		// out for completed surveys.
		if (debugMode) {
			if (!surveyComplete) {
				menu.add(0, 0, 0, "Delete Saved Answers")
						.setIcon(Drawables.ab_delete_answers)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add(0, 1, 0, "Delete Saved Templates")
						.setIcon(Drawables.ab_delete_templates)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			menu.add(0, 2, 0, "Exit Without Saving")
					.setIcon(Drawables.ab_exit_survey)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The back key is intercepted only when the answers hash differs from the baseline. An
		// open survey then asks to save and exit, and a completed one just finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (answersHash != survey.questions.hashCode())) {
			if (!surveyComplete) {
				showDialog(1);
			} else {
				finish();
			}
		} else {
			// Unchanged answers and all other keys get the default handling.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Home and item 2 share this path. Changed answers on an open survey show the
		// save-and-exit dialog, and every other case goes straight to the work order details.
		case android.R.id.home:
		case 2: // Exit Without Saving
			if (answersHash != survey.questions.hashCode()) {
				if (!surveyComplete)
					showDialog(1);
				else
					openWorkOrderDetails();
			} else {
				openWorkOrderDetails();
			}
			break;
		case 0: // Delete Saved Answers
			// Deletes only the saved answers for this template and parent.
			getApplicationContext()
					.getContentResolver()
					.delete(AnswersProvider.contentUri,
							"surveyTemplateId=? AND parentId=?",
							new String[] { survey.surveyTemplateId,
									survey.parentId });
			break;
		case 1: // Delete Saved Templates
			// Deletes every row in the survey templates provider, not only this survey's template.
			getApplicationContext().getContentResolver()
					.delete(SurveyProvider.contentUri, null, null);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The location listener is cleared while paused and set again in onResume, so
		// onLocationChanged updates the status text only while the screen is in front.
		CertifiedLocationManager.getInstance(getApplicationContext()).setListener(null);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		switch (id) {
		case 2:
			// Uses the current error text each time the dialog appears.
			alertDialog.setMessage(survey.error);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The labels are re-read on each resume, so preference changes show up in later toasts and
		// titles.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(),
				"Work Order");
		surveyLabel = prefs.getString(ConfigKey.survey_label.toString(),
				"Survey");

		CertifiedLocationManager.getInstance(getApplicationContext())
				.setListener(this);
		if (picMetaData != null && picMetaData.targetLocation != null) {
			CertifiedLocationManager
					.getInstance(getApplicationContext())
					.setTargetLocation(picMetaData.targetLocation);
		}
		CertifiedLocationManager.getInstance(getApplicationContext())
				.updateStatusView(getApplicationContext(), locationText);

		if (survey != null && survey.questions != null
				&& survey.currentIndex < survey.questions.size()) {
			// The page is rebuilt here because onSaveInstanceState removes all pages from the
			// switcher.
			showQuestion(survey.questions.get(survey.currentIndex));
		}

		// The GPS tracking group is set from picMetaData.getKey2().
		GpsTrackingManager.getInstance(getApplicationContext()).setTrackingGroup(picMetaData.getKey2());
		
		if (surveyComplete) {
			nextButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			progressSeekBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (survey != null) {
			// Current answers are stored as JSON. onCreate prefers them over the intent's answers
			// when the activity is recreated.
			outState.putString("SURVEY_ANSWERS",
					SurveyJson.answersToJson(survey, false).toString());
		}

		if (pageSwitcher != null) {
			// Pages are dropped here. onResume rebuilds the current question's page.
			pageSwitcher.removeAllViews();
		}

		outState.putInt("ANSWERS_HASH", answersHash);
		outState.putBoolean("RESTARTED", true);
		super.onSaveInstanceState(outState);
	}
}
