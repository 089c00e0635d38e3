/*
 * Drives the support screen the way a user reaches it. Before each test a fresh login activity is
 * built, and its options menu is clicked so that the support activity is built from the intent the
 * login screen actually sent. Static helpers click menu items, fetch the dialog fragment tagged
 * "dialog", read its message, and poll a condition while draining the main looper. One test checks
 * the status views, the log and config dialogs, survey clearing, the GPS button, exit and the
 * offline page. The other sends support requests to the local TestServer, including a failure and
 * a retry.
 */
package com.lanralor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralor.TestServer;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.GpsTrackingManager;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** J20: the support screen opened from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest
{
	/**
	 * openLoginScreen rebuilds both fields before every test, so no test sees another test's
	 * activity.
	 */
	private Application app;
	private LoginActivity login;

	@Before
	public void openLoginScreen() throws Exception
	{
		// The tracking manager is a process-wide singleton; start from a fresh one for this app.
		java.lang.reflect.Field instance = GpsTrackingManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the first null stands for the missing target object and the
		// second is the value stored.
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// The nickname is stored before the login activity is built, and the support screen later
		// shows it as "Van 7".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_nickname", "Van 7").commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Runs the tasks the login screen posted while starting, such as the upload service start
		// that the second test picks up.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void forgetServerState()
	{
		// serverConnected is static and is set to true by the service ping in the second test;
		// clearing it keeps it out of the status text of whichever test runs next.
		UploadService.serverConnected = false;
	}

	/** Login menu 1 opens the support screen; the intent the app sends starts it. */
	private SupportActivity openSupport()
	{
		assertTrue(clickMenu(login, 1));
		// getNextStartedActivity removes the intent it returns, so a second openSupport gets the
		// next intent that login starts.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return support;
	}

	/**
	 * Fills a RoboMenu through the activity's own onCreatePanelMenu, then dispatches the item with
	 * the given id, so the result is whatever the activity's selection handler returns.
	 */
	public static boolean clickMenu(Activity activity, int id)
	{
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static AlertDialog dialog(SupportActivity support)
	{
		// Idling first lets a pending fragment transaction commit before the fragment is looked up
		// by tag.
		ShadowLooper.idleMainLooper();
		DialogFragment f = (DialogFragment) support.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(f);
		return (AlertDialog) f.getDialog();
	}

	static String message(AlertDialog d)
	{
		// The message view is looked up on every call, so it follows the dialog currently shown
		// under the tag.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 1200 times with 25 ms pauses, about 30 s in all. Each round drains the main
		// looper so that callbacks posted by background work can run and change the condition.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		// One more drain and the assert either catch a condition that became true on the last
		// round or fail the test.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void supportScreenShowsStatusAndItsButtonsWork() throws Exception
	{
		// A log line with known text is written so the Log dialog can be checked for it.
		DbLogger.addLog(app.getContentResolver(), "support log entry");
		ContentValues survey = new ContentValues();
		survey.put("surveyTemplateId", "TPL-100");
		survey.put("surveyName", "Site check");
		survey.put("surveyJSON", "{}");
		// Exactly one survey row exists before the clear button, so its count goes from 1 to 0.
		app.getContentResolver().insert(SurveyProvider.contentUri, survey);

		SupportActivity support = openSupport();
		WebView web = (WebView) support.findViewById(ResourceIds.webView);
		assertEquals("http://127.0.0.1:8180/support/systemStatus.html", shadowOf(web).getLastLoadedUrl());
		// The expected id is read from the same preferences the app writes, so the check does not
		// depend on the generated value.
		assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("device_uid", null),
				((TextView) support.findViewById(ResourceIds.deviceIdText)).getText().toString());
		assertEquals("Van 7", ((TextView) support.findViewById(ResourceIds.deviceNicknameText)).getText().toString());
		assertEquals("Continuous Location Tracking: Enabled",
				((TextView) support.findViewById(ResourceIds.gpsStatusTextView)).getText().toString());
		// The expected text is computed when the assert runs, so it follows the same static state
		// the screen used.
		assertEquals("Upload Service: " + UploadService.getStatusText(),
				((TextView) support.findViewById(ResourceIds.uploadStatusTextView)).getText().toString());

		// Log and Config menu views
		assertTrue(clickMenu(support, 1));
		assertTrue(message(dialog(support)).contains("support log entry"));
		assertTrue(clickMenu(support, 2));
		assertTrue(message(dialog(support)).contains("http://127.0.0.1:8180/upload/"));

		// Clear surveys
		Cursor c = app.getContentResolver().query(SurveyProvider.contentUri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		support.findViewById(ResourceIds.clearSurveysBtn).performClick();
		c = app.getContentResolver().query(SurveyProvider.contentUri, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		// GPS now: the tracked fix is queued as a tracking upload
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5083);
		fix.setLongitude(-97.6789);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Draining delivers the simulated fix to the listeners, so a tracked fix exists before
		// "GPS now" is pressed.
		ShadowLooper.idleMainLooper();
		support.findViewById(ResourceIds.gpsNowBtn).performClick();
		// Only rows whose fileType is "tracking" are counted, and the test expects exactly one,
		// whose answer JSON holds the simulated latitude.
		c = app.getContentResolver().query(UploadsProvider.contentUri, null, "fileType=?", new String[] {"tracking"}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertTrue(c.getString(c.getColumnIndex("surveyAnswerJSON")).contains("30.5083"));
		c.close();

		// Exit stops the upload service and leaves
		support.findViewById(ResourceIds.exitAppBtn).performClick();
		// Exit is checked four ways: the upload service is stopped by its action, the result code
		// is RESULT_FIRST_USER, the home screen is launched, and the activity is finishing.
		assertEquals(app.getPackageName() + ".UPLOAD_SERVICE", shadowOf(app).getNextStoppedService().getAction());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(support).getResultCode());
		assertTrue(shadowOf(support).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(support.isFinishing());

		// Without a network the offline notice replaces the status page
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		support = openSupport();
		web = (WebView) support.findViewById(ResourceIds.webView);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("The upload server is unavailable."));
	}

	@Test
	public void supportRequestIsSentAndRetriedWithTheSameText() throws Exception
	{
		// The server must be running before the service is created so that its ping succeeds.
		TestServer.start();
		// The login screen starts the upload service, whose ping marks the server as connected.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName() + ".UPLOAD_SERVICE", started.getAction());
		Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
		waitFor(() -> UploadService.serverConnected);

		SupportActivity support = openSupport();
		support.findViewById(ResourceIds.requestSupporBtn).performClick();
		AlertDialog input = dialog(support);
		((EditText) input.findViewById(ResourceIds.inputEdit)).setText("Camera freezes");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The message view is tested for null first because message() would dereference it; the
		// wait ends only once the result text appears.
		waitFor(() -> dialog(support).findViewById(android.R.id.message) != null
				&& message(dialog(support)).contains("sent successfully"));
		List<String> sent = received();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).contains("Camera freezes"));
		// A short click sends the request without a "debug" key.
		assertTrue(!sent.get(0).contains("\"debug\""));

		// Long press asks for debugging; with the server down the error dialog offers Retry.
		TestServer.stop();
		// performLongClick returns true only when a long-click listener handled the press.
		assertTrue(support.findViewById(ResourceIds.requestSupporBtn).performLongClick());
		input = dialog(support);
		((EditText) input.findViewById(ResourceIds.inputEdit)).setText("Upload stuck");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The error dialog is recognised by its positive button reading "Retry".
		waitFor(() -> dialog(support).getButton(AlertDialog.BUTTON_POSITIVE) != null
				&& "Retry".contentEquals(dialog(support).getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		assertTrue(message(dialog(support)).startsWith("Error:"));
		// The server is restarted before Retry is pressed, so the resend can reach it.
		TestServer.start();
		dialog(support).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the server may still be writing the file when it appears
		waitFor(() -> received().size() == 1 && received().get(0).contains("Upload stuck"));
		// The long press adds "debug":true, unlike the first request.
		assertTrue(received().get(0).contains("\"debug\":true"));
	}

	/**
	 * Reads every file under TestServer.received/support as UTF-8. listFiles gives null while the
	 * folder is absent, and the loop treats that as an empty list. IO errors are rethrown
	 * unchecked because the method runs inside BooleanSupplier lambdas, which cannot throw checked
	 * exceptions.
	 */
	static List<String> received()
	{
		List<String> out = new ArrayList<>();
		File[] files = new File(TestServer.received, "support").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				out.add(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
			}
			catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return out;
	}
}
