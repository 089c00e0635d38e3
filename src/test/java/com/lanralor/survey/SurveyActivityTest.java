/*
 * Exercises the survey screen against a local test server and the real providers. Helpers write a
 * work order and its service, store or download a survey template, and build the EDIT_SURVEY
 * intent through HandlerRegistry. The tests then drive pages by clicks, swipes, seek-bar moves and
 * direct changes to the model. Submitted surveys become upload rows that UploadService sends to
 * the server, and waitFor keeps both real time and the main looper moving while that background
 * work runs. ShadowManagedDialogs is installed so dialogs shown by id reach the screen's
 * onCreateDialog(int, Bundle).
 */
package com.lanralor.survey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.*;
import android.widget.*;

import com.lanralor.TestServer;
import com.lanralor.customer.api.SurveyTemplateTask;
import com.lanralor.customer.model.*;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.view.UploadListActivity;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.survey.model.Question;
import com.lanralor.survey.provider.AnswersProvider;
import com.lanralor.survey.questions.*;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The survey screen as a work order's survey service opens it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class SurveyActivityTest
{
	private Context ctx;

	@Before
	public void setUp() throws Exception
	{
		// Started before each test; SurveyTemplateTask and UploadService talk to it, and the first
		// test reads what it received.
		TestServer.start();
		ctx = RuntimeEnvironment.getApplication();
		// a logged-in technician, on a device with background data and a mounted card
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("created_by", "E")
				.putString("created_by_subuser", "tech1@example.com").commit();
		UserInfo.getInstance(ctx).userName = "tech1@example.com";
		UserInfo.getInstance(ctx).password = "fieldpass1";
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void surveyServiceRunsEveryPageThenUploads() throws Exception
	{
		addService("WO-1002", "S-1002-2", "Pool Service", "TPL-100", null);
		// before the templates are loaded
		assertTrue(Robolectric.buildActivity(SurveyActivity.class, surveyIntent("S-1002-2")).create().get().isFinishing());
		assertEquals("Unable to load Survey. You may need to refresh your Work Orders.", ShadowToast.getTextOfLatestToast());
		// Downloads TPL-100 from the test server on a background task; waitFor polls until the
		// single template row is stored.
		new SurveyTemplateTask(ctx, null, UserInfo.getInstance(ctx)).execute("TPL-100");
		waitFor(() -> count(SurveyProvider.contentUri, null) == 1);
		// a speech recognizer is installed
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		// Adds a resolver entry for the speech action, so a recognizer appears installed to the
		// package manager.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);

		Intent intent = surveyIntent("S-1002-2");
		// The implicit intent must resolve through the manifest to SurveyActivity, not merely be
		// constructible.
		ActivityInfo target = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertEquals(SurveyActivity.class.getName(), target.name);
		// targetSdk 34: an implicit intent reaches only exported activities
		assertTrue(target.exported);
		ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
		SurveyActivity a = controller.get();
		assertEquals("Property Check", a.getSupportActionBar().getSubtitle());
		TextView pics = (TextView) a.findViewById(ResourceIds.requiredPicsTextView);

		assertPage(a, BooleanPage.class, "Is the property occupied?");
		// Answering No asks for 2 to 20 photos and shows the count in red while none are taken;
		// Yes drops the requirement.
		click(a, "No");
		assertEquals("2 to 20 photos required.", pics.getText().toString());
		assertEquals(Color.RED, pics.getCurrentTextColor());
		click(a, "Yes");
		assertEquals("No photos required.", pics.getText().toString());
		// A drag from x 400 to x 100 moves to the next page, as the Next button would.
		swipe(a, 400, 100);
		// enabled by Q1's "yes", which labels it; its hint shows; answered by speech
		assertPage(a, TextPage.class, "Occupant name");
		assertNotNull(find(page(a), text("Q1")));
		assertNotNull(find(page(a), text("Full name as given")));
		// The speech button starts the recognizer for a result. The activity is paused while the
		// result arrives, as on a device, and the first of the two candidates is written into the
		// field.
		find(page(a), ImageButton.class::isInstance).performClick();
		Intent speech = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		controller.pause();
		shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Ann Lee", "Anne Lee"))));
		controller.resume();
		assertEquals("Ann Lee", ((EditText) find(page(a), EditText.class::isInstance)).getText().toString());
		next(a);
		assertPage(a, TextPage.class, "Number of units");
		next(a);
		assertPage(a, DatePage.class, "Inspection date");
		next(a);
		assertPage(a, SelectionPage.class, "Roof condition");
		Spinner spinner = (Spinner) find(page(a), Spinner.class::isInstance);
		spinner.performClick();
		// Choosing position 0 of Roof condition sets its photo rule to 1 to 5. The looper must
		// idle before the selection listener runs.
		spinner.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals("1 to 5 photos required.", pics.getText().toString());
		next(a);
		assertPage(a, MultipleChoicePage.class, "Damage found");
		choose(a, 1);
		next(a);
		// enabled by the service name (KEY_4)
		assertPage(a, BooleanPage.class, "Is the pool fenced?");
		click(a, "No");
		next(a);
		// Pages are Q1 to Q7 at positions 0 to 6, with Roof condition (Q5) at 4, and the review
		// page at 7. Seeking to 7 therefore returns to the review page.
		assertTrue(page(a) instanceof ReviewPage);
		a.findViewById(ResourceIds.prevBtn).performClick();
		assertPage(a, BooleanPage.class, "Is the pool fenced?");
		seekTo(a, 7);

		// Q5 still lacks its photo
		click(a, "Submit Survey");
		// Submitting while a required photo is missing shows a toast and jumps to the first
		// incomplete page.
		assertEquals("Please complete all required questions before submitting the survey.", ShadowToast.getTextOfLatestToast());
		assertPage(a, SelectionPage.class, "Roof condition");
		a.findViewById(ResourceIds.photoControlsBtn).performClick();
		a.findViewById(ResourceIds.takePhotosBtn).performClick();
		// Photo controls open the camera for a result. The business data names question Q5, so the
		// photo taken belongs to it.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ctx.getPackageName() + ".TAKE_PICTURES", camera.getAction());
		assertTrue(ctx.getPackageManager().resolveActivity(camera, 0).activityInfo.exported);
		assertEquals("Q5", camera.getBundleExtra("BUSINESS_DATA").getString("SURVEY_QUESTION_ID"));
		controller.pause();
		// The picture row is stored while the activity is paused. The camera result itself is
		// RESULT_CANCELED, so the count that follows comes from the stored upload and not from the
		// result.
		takePicture(camera);
		shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
		controller.resume();
		// With one photo taken out of the required 1 to 5, the text gains [1 taken] and turns
		// green.
		assertEquals("1 to 5 photos required. [1 taken]", pics.getText().toString());
		assertEquals(Color.parseColor("#4B944B"), pics.getCurrentTextColor());
		assertEquals(1, ((Gallery) a.findViewById(ResourceIds.gallery)).getCount());
		a.findViewById(ResourceIds.reviewPhotosBtn).performClick();
		// Reviewing photos opens the upload list, narrowed to this survey's uuid and question Q5.
		Intent review = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UploadListActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(a.survey.getUuid(), review.getStringExtra("parentId"));
		assertEquals("Q5", review.getStringExtra("surveyQuestionId"));

		seekTo(a, 7);
		click(a, "Submit Survey");
		assertTrue(a.isFinishing());
		// Submit writes one pending survey upload keyed by the survey uuid, whose answer JSON
		// includes the spoken name.
		assertEquals(1, count(UploadsProvider.contentUri, "fileType=? AND uploadStatus=? AND uuid=? AND surveyAnswerJSON LIKE ?",
				"survey", "PENDING_UPLOAD", a.survey.getUuid(), "%\"Ann Lee\"%"));
		startUploads();
		// Waits until every upload row is UPLOAD_COMPLETE; by then no saved answers remain.
		waitFor(() -> count(UploadsProvider.contentUri, "uploadStatus!=?", "UPLOAD_COMPLETE") == 0);
		assertEquals(0, count(AnswersProvider.contentUri, null));
		// the server took the survey
		String server = new String(Files.readAllBytes(new File(TestServer.received, "state.json").toPath()));
		assertTrue(server.contains(a.survey.getUuid()) && server.contains("Ann Lee"));
	}

	@Test
	public void backSavesAnswersAndDebugMenu() throws Exception
	{
		// The debug setting adds the three maintenance items checked below to the options menu.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("debug", true).commit();
		addService("WO-1002", "S-1002-2", "Pool Service", "TPL-100", null);
		storeTemplate("TPL-100", template("TPL-100"));
		Intent intent = surveyIntent("S-1002-2");
		SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		click(a, "Yes");
		// Back asks before leaving; the positive button saves the answers and finishes.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save and exit this Survey?", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		// The saved row is keyed by template and work-order id, and its JSON marks the answers as
		// made by the user.
		assertEquals(1, count(AnswersProvider.contentUri, "surveyTemplateId=? AND parentId=? AND surveyAnswerJSON LIKE ?",
				"TPL-100", "WO-1002", "%\"createdBy\":\"user\"%"));

		// Opening the same intent again restores the answers and says so in a dialog; the Yes
		// button's answer is stored as yes.
		SurveyActivity b = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		assertEquals("Survey Restored", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Arrays.asList("yes"), b.survey.questions.get(0).getSelected());
		RoboMenu menu = new RoboMenu(b);
		b.onCreateOptionsMenu(menu);
		assertEquals("Delete Saved Answers", menu.getItem(0).getTitle().toString());
		assertEquals("Delete Saved Templates", menu.getItem(1).getTitle().toString());
		assertEquals("Exit Without Saving", menu.getItem(2).getTitle().toString());
		// clickMenuItem looks items up by id, and ids 0 to 2 match the order above. 0 clears saved
		// answers, 1 clears saved templates, and 2 leaves without saving for the details screen of
		// order 1002.
		shadowOf(b).clickMenuItem(0);
		assertEquals(0, count(AnswersProvider.contentUri, null));
		shadowOf(b).clickMenuItem(1);
		assertEquals(0, count(SurveyProvider.contentUri, null));
		shadowOf(b).clickMenuItem(2);
		Intent details = shadowOf(b).getNextStartedActivity();
		assertEquals(WorkOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1002", details.getStringExtra("WO_NUMBER"));
		assertTrue(b.isFinishing());
	}

	@Test
	public void serverValidationErrorsShowOnNextOpen() throws Exception
	{
		// This service has instructions, so opening its survey shows the Instructions dialog
		// first.
		addService("WO-2001", "S-2001-1", "Winterization", "TPL-200", "Drain all lines, tag the main valve.");
		// the device still holds the template from before the server made W2 required
		storeTemplate("TPL-200", template("TPL-200").replace("\"answerType\": \"chooseMultiple\"",
				"\"answerType\": \"chooseMultiple\", \"required\": false"));
		Intent intent = surveyIntent("S-2001-1");
		SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		assertEquals("Instructions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(a, "No");
		// In this template, position 1 is W2 and position 4 is the review page.
		seekTo(a, 4);
		click(a, "Submit Survey");
		assertTrue(a.isFinishing());
		startUploads();
		// The server rejects the survey, and its upload row ends as UPLOAD_ERROR with a message
		// asking for a retry.
		waitFor(() -> count(UploadsProvider.contentUri, "uploadStatus=?", "UPLOAD_ERROR") == 1);
		assertEquals(1, count(UploadsProvider.contentUri, "errorMsg=?",
				"Survey validation errors, please select 'Retry' to correct your survey."));

		// Reopening shows the server's error for W2 before anything else.
		SurveyActivity b = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your survey has errors", shadowOf(errors).getTitle().toString());
		assertEquals("W2: An answer is required.", shadowOf(errors).getMessage().toString());
		seekTo(b, 1);
		choose(b, 0);
		seekTo(b, 4);
		click(b, "Submit Survey");
		// the same upload row is sent again
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> (ctx.getPackageName() + ".RETRY_FAILED").equals(i.getAction())));
		waitFor(() -> count(UploadsProvider.contentUri, "uploadStatus=?", "UPLOAD_COMPLETE") == 1);
		assertEquals(1, count(UploadsProvider.contentUri, "fileType=?", "survey"));

		// the service comes back complete: the survey opens read-only
		ctx.getContentResolver().update(ServiceProvider.contentUri, values("surveyComplete", "1"), "serviceId=?", new String[] { "S-2001-1" });
		// A completed survey opens on the review page with Submit disabled and with neither Next
		// nor the seek bar shown.
		SurveyActivity c = Robolectric.buildActivity(SurveyActivity.class, surveyIntent("S-2001-1")).setup().get();
		assertTrue(page(c) instanceof ReviewPage);
		assertFalse(find(page(c), text("Submit Survey")).isEnabled());
		assertEquals(View.GONE, c.findViewById(ResourceIds.nextBtn).getVisibility());
		assertEquals(View.GONE, c.findViewById(ResourceIds.seekBar).getVisibility());
	}

	@Test
	public void enableRules() throws Exception
	{
		addService("WO-9", "S-9", "Gutters", "TPL-R", null);
		// Rules in this template: A's Yes enables C, B's x enables C and y enables D, and C to E
		// start off. D is turned on by KEY_4 being Gutters and E by Pool Service.
		storeTemplate("TPL-R", ("{'meta':{'surveyTemplateId':'TPL-R','name':'Rules'},'questions':["
				+ "{'id':'A','question':'A?','answerType':'yesNo','answerEnables':{'Yes':['C']}},"
				+ "{'id':'B','question':'B?','answerType':'chooseMultiple','options':[{'answer':'x','display':'X'},"
				+ "{'answer':'y','display':'Y'}],'answerEnables':{'x':['C'],'y':['D']}},"
				+ "{'id':'C','question':'C?','answerType':'text','enabledByDefault':false},"
				+ "{'id':'D','question':'D?','answerType':'text','enabledByDefault':false,'enabledByParameter':{'KEY_4':['Gutters']}},"
				+ "{'id':'E','question':'E?','answerType':'text','enabledByDefault':false,'enabledByParameter':{'KEY_4':['Pool Service']}}]}")
				.replace('\'', '"'));
		SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class, surveyIntent("S-9")).setup().get();
		// D is the only question that starts off and is on, because the service name is Gutters.
		assertEquals("A B D", active(a));
		// an answer enables a question whatever the case of its key; two answers keep it on until both go
		a.survey.questions.get(0).setSelected("yes");
		a.survey.questions.get(1).setSelected("x");
		next(a);
		assertEquals("A B C D", active(a));
		a.survey.questions.get(2).setSelected("note");
		a.survey.questions.get(0).setSelected("no");
		next(a);
		// C stays on after A becomes no, because B still holds x.
		assertEquals("A B C D", active(a));
		// business data keeps D on when the answer that also enables it goes
		a.survey.questions.get(1).setSelected("y");
		next(a);
		// Replacing B's x with y turns C off while D stays on.
		assertEquals("A B D", active(a));
		a.survey.questions.get(1).clearSelected();
		next(a);
		// Clearing B leaves D on through KEY_4 alone.
		assertEquals("A B D", active(a));
		// a question switched off loses its answer
		assertTrue(a.survey.questions.get(2).getSelected().isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	private void addService(String workOrderId, String serviceId, String serviceName, String template, String instructions)
	{
		// The number is the id after its first three characters: WO-1002 gives 1002.
		String number = workOrderId.substring(3);
		// Only the id and number are written for the order; the service row carries the template
		// and may have null instructions.
		ctx.getContentResolver().insert(WorkOrderProvider.contentUri, values("workOrderId", workOrderId, "workOrderNumber", number));
		ctx.getContentResolver().insert(ServiceProvider.contentUri, values("workOrderId", workOrderId, "workOrderNumber", number,
				"serviceId", serviceId, "serviceName", serviceName, "surveyTemplateId", template, "instructions", instructions));
	}

	private Intent surveyIntent(String serviceId)
	{
		// Passes the service row's column at index 1, together with the service id, to
		// HandlerRegistry. With no matching row, getString fails on the empty cursor.
		Cursor s = ctx.getContentResolver().query(ServiceProvider.contentUri, null, "serviceId=?", new String[] { serviceId }, null);
		s.moveToFirst();
		Intent intent = HandlerRegistry.getInstance().createWorkOrderIntent(ctx, s.getString(1), serviceId);
		s.close();
		assertEquals(ctx.getPackageName() + ".EDIT_SURVEY", intent.getAction());
		return intent;
	}

	private static String template(String id) throws Exception
	{
		// Reads the template JSON from the stubs/server/data/surveys folder, relative to the
		// working directory.
		return new String(Files.readAllBytes(new File("stubs/server/data/surveys/" + id + ".json").toPath()));
	}

	// as SurveyTemplateTask stores a template
	private void storeTemplate(String id, String json)
	{
		// The surveyName column is set to the id itself.
		ctx.getContentResolver().insert(SurveyProvider.contentUri, values("surveyTemplateId", id, "surveyName", id, "surveyJSON", json));
	}

	private static ContentValues values(String... pairs)
	{
		ContentValues cv = new ContentValues();
		// Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException,
		// and null values are stored as null.
		for (int i = 0; i < pairs.length; i += 2) {
			cv.put(pairs[i], pairs[i + 1]);
		}
		return cv;
	}

	// as the camera stores a photo taken for a TAKE_PICTURES intent
	private void takePicture(Intent camera) throws Exception
	{
		// The upload starts from the camera intent's business data, so it carries the question id
		// and the other keys the screen sent; applyLocation gets null for both arguments.
		UploadVO vo = PicMetaData.fromBundle(camera.getBundleExtra("BUSINESS_DATA")).applyLocation(null, null);
		File jpeg = File.createTempFile("survey", ".jpg");
		byte[] bytes = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 };
		Files.write(jpeg.toPath(), bytes);
		vo.fileType = "picture";
		vo.filePath = jpeg.getAbsolutePath();
		// The signature is the SHA-256 hex of exactly the bytes written to the file, so the file
		// and the signature agree.
		vo.securitySignature = CryptoUtil.sha256Hex(bytes);
		vo.genKey0(vo.lanralorApiKey);
		ctx.getContentResolver().insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(vo));
	}

	private void startUploads()
	{
		// Creates the service and delivers one start command, with flags 0 and start id 1.
		Robolectric.buildService(UploadService.class, new Intent(ctx, UploadService.class)).create().startCommand(0, 1);
	}

	private int count(android.net.Uri uri, String selection, String... args)
	{
		Cursor c = ctx.getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Fails with "timed out" after 30 s of real time. Each round sleeps 20 ms so background
		// threads progress, then advances the main looper 20 ms so posted work and timers run.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// the main looper's clock follows real time, so retry timers fire as on a device
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static String active(SurveyActivity a)
	{
		StringBuilder sb = new StringBuilder();
		for (Question q : a.survey.questions) {
			// Space-separated ids of the enabled questions in template order, leaving out the
			// review page's own question.
			if (q.enabled && !"_ANSWER_REVIEW_".equals(q.surveyQuestionId)) {
				sb.append(sb.length() > 0 ? " " : "").append(q.surveyQuestionId);
			}
		}
		return sb.toString();
	}

	private static View page(SurveyActivity a)
	{
		ViewGroup switcher = (ViewGroup) a.findViewById(ResourceIds.switcher);
		// The switcher's last child is taken as the page on screen.
		return switcher.getChildAt(switcher.getChildCount() - 1);
	}

	private static void assertPage(SurveyActivity a, Class<?> type, String title)
	{
		// On failure the message is the simple name of the page class actually shown.
		assertTrue(page(a).getClass().getSimpleName(), type.isInstance(page(a)));
		assertNotNull(title, find(page(a), text(title)));
	}

	private static void next(SurveyActivity a)
	{
		a.findViewById(ResourceIds.nextBtn).performClick();
		// Idles the looper so work the click posts is done before the next check.
		ShadowLooper.idleMainLooper();
	}

	private static void seekTo(SurveyActivity a, int progress)
	{
		SeekBar bar = (SeekBar) a.findViewById(ResourceIds.seekBar);
		// Calls the seek bar's listener directly with fromUser true instead of moving the bar, so
		// the screen jumps to that page position.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	private static void swipe(SurveyActivity a, float x1, float x2)
	{
		View switcher = a.findViewById(ResourceIds.switcher);
		View.OnTouchListener touch = shadowOf(switcher).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		// Three synthetic events 20 ms apart, all at y 300: down at x1, a move halfway, and up at
		// x2. Going from 400 to 100 is a leftward drag.
		touch.onTouch(switcher, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 300, 0));
		touch.onTouch(switcher, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 300, 0));
		touch.onTouch(switcher, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 300, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void click(SurveyActivity a, String label)
	{
		// Takes the first view, depth-first, whose text equals the label, and fails with the label
		// as the message if there is none.
		View v = find(page(a), text(label));
		assertNotNull(label, v);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void choose(SurveyActivity a, int position)
	{
		ListView choices = (ListView) find(page(a), ListView.class::isInstance);
		// Passes the child view at that index, the position, and the position again as the row id.
		choices.performItemClick(choices.getChildAt(position), position, position);
	}

	private static Predicate<View> text(String text)
	{
		// contentEquals compares characters, so styled CharSequence text still matches a plain
		// String.
		return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
	}

	private static View find(View v, Predicate<View> match)
	{
		// Pre-order depth-first search that tests the root first and returns the first match, or
		// null.
		if (match.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
