/*
 * Robolectric tests of the upload service, run end to end against the local test server. Each test
 * first prepares the device with UploadTestSupport.device, then inserts upload rows through the
 * uploads provider, starts the service through its manifest intent, and polls with waitUntil.
 * Polling stops once the rows, the directories the server wrote, the notifications and the status
 * broadcasts reach the expected state. The helpers below read the server's received uploads, the
 * last broadcast of an action, and a posted notification as "title | text".
 */
package com.lanralor.mobile.service;

import static com.lanralor.mobile.service.UploadTestSupport.column;
import static com.lanralor.mobile.service.UploadTestSupport.insert;
import static com.lanralor.mobile.service.UploadTestSupport.picture;
import static com.lanralor.mobile.service.UploadTestSupport.upload;
import static com.lanralor.mobile.service.UploadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanralor.TestServer;
import com.lanralor.customer.model.GpsPoint;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.CryptoUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest
{
	/**
	 * Set fresh for every test; all helpers read broadcasts, notifications and preferences through
	 * it.
	 */
	private Application app;

	@Before
	public void setUp()
	{
		// Must run before any row is built: upload() reads the created_by preference that device()
		// writes, and device() also resets the service's static state left by earlier tests.
		app = RuntimeEnvironment.getApplication();
		UploadTestSupport.device(app);
	}

	/** Starts the service the manifest names for the intent UploadMenuController sends. */
	private void startService()
	{
		// The OEM code extra is the prefix every expected notification title starts with, so these
		// tests see "LANRALOR-DEV: …".
		Intent intent = new Intent(app.getPackageName() + ".UPLOAD_SERVICE").setPackage(app.getPackageName())
				.putExtra("LANRALOR_OEM_CODE", "LANRALOR-DEV");
		// Fails here if the manifest action no longer resolves to UploadService, instead of the
		// test later timing out with nothing uploaded.
		assertEquals(UploadService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Each upload the server accepted or refused leaves one directory under received/uploads;
	 * listFiles returns null before the first one exists, which becomes an empty mutable list.
	 */
	private static List<File> received()
	{
		File[] dirs = new File(TestServer.received, "uploads").listFiles();
		return dirs == null ? new ArrayList<>() : new ArrayList<>(List.of(dirs));
	}

	/** The file types of the uploads the server accepted since. */
	private static List<String> accepted(List<File> before)
	{
		List<String> found = new ArrayList<>();
		try {
			for (File dir : received()) {
				File result = new File(dir, "result.json");
				// Only directories absent from the snapshot taken before the test, with a
				// result.json reporting "uploaded":true, count; refused uploads are skipped.
				if (!before.contains(dir) && result.exists() && Files.readString(result.toPath()).contains("\"uploaded\":true")) {
					// The regex keeps only the fileType value, so a payload containing
					// "fileType":"survey" adds "survey".
					found.add(Files.readString(dir.toPath().resolve("payload.json")).replaceAll(".*\"fileType\":\"(\\w+)\".*", "$1"));
				}
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Sorting makes the comparison independent of the order the service sent the uploads in.
		Collections.sort(found);
		return found;
	}

	private Intent lastBroadcast(String action)
	{
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Later matches replace earlier ones, so the result is the most recent broadcast of
			// that action, or null when none was sent.
			last = action.equals(intent.getAction()) ? intent : last;
		}
		return last;
	}

	private String notification(int id)
	{
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(id);
		// Gives null when no notification with this id is posted; the tests read status text from
		// id 1 and card and failure alerts from id 2.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent);
		// Broadcast delivery is queued on the main looper; idling it runs the receivers before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** J15: the started service pings, then uploads pictures, surveys, completions and tracking rows in turn. */
	@Test
	public void uploadsEveryKindOfRowAndReportsStatus() throws Exception
	{
		// The server starts before the snapshot of received directories, so only this test's
		// uploads are counted.
		TestServer.start();
		List<File> before = received();
		long pic = insert(app, picture(app, "PENDING_UPLOAD", "2001"));
		UploadVO survey = upload(app, "survey", "PENDING_UPLOAD", "2001");
		survey.surveyTemplateId = "TPL-200";
		String answers = "{\"meta\":{\"surveyId\":\"" + survey.getUUID() + "\",\"surveyTemplateId\":\"TPL-200\",\"parentId\":\"WO-2001\"},"
				+ "\"answers\":[{\"id\":\"W1\",\"answer\":[\"no\"]},{\"id\":\"W2\",\"answer\":[\"ok\"]}]}";
		// The survey's signature is the SHA-256 of exactly the answers JSON stored with the row,
		// so the two strings must not diverge.
		survey.securitySignature = CryptoUtil.sha256Hex(answers.getBytes());
		ContentValues values = UploadVO.uploadToContentValues(survey);
		// fileType and surveyAnswerJSON are set on the values after conversion, so these are the
		// values the row is stored with.
		values.put("fileType", "survey");
		values.put("surveyAnswerJSON", answers);
		long surveyRow = insert(app, values);
		UploadVO heldBack = picture(app, "PENDING_SURVEY_COMPLETE", "2001"); // waits for its survey
		heldBack.parentId = survey.getUUID();
		long held = insert(app, heldBack);
		Vector<GpsPoint> track = new Vector<>();
		track.add(new GpsPoint());
		// One default GPS point becomes a tracking row through the same conversion the app uses.
		long tracking = insert(app, GpsPoint.toContentValues(app, track));
		ContentValues wo = new ContentValues(); // the survey's work order, which its upload marks complete
		wo.put("workOrderId", "WO-2001");
		wo.put("workOrderNumber", "2001");
		app.getContentResolver().insert(WorkOrderProvider.contentUri, wo);

		startService();
		// Four rows were inserted, yet five uploads are expected: the survey's upload also yields
		// a completion. The tracking row is deleted after sending, so four rows remain: the
		// picture, the survey, the held-back picture and the completion.
		waitUntil("all uploads", () -> accepted(before).size() == 5 && UploadTestSupport.count(app, null) == 4
				&& UploadTestSupport.count(app, "uploadStatus!=?", "UPLOAD_COMPLETE") == 0);
		assertEquals(List.of("completion", "picture", "picture", "survey", "tracking"), accepted(before));
		for (long id : new long[] { pic, surveyRow, held }) {
			assertEquals("UPLOAD_COMPLETE", column(app, id, "uploadStatus"));
		}
		// The tracking row no longer exists, so reading any of its columns gives null.
		assertEquals(null, column(app, tracking, "_id"));
		assertEquals("LANRALOR-DEV: Upload Complete | 4 complete, 0 remaining", notification(1));
		Intent status = lastBroadcast(UploadService.serviceStatusAction);
		// The defaults of -1 and true make a broadcast missing these extras fail instead of
		// passing.
		assertEquals(0, status.getIntExtra(UploadService.pendingCountAction, -1));
		assertFalse(status.getBooleanExtra(UploadService.pauseAction, true));
	}

	/** Uploads wait while disabled, off Wi-Fi, paused, with the card out and off the charger; a server error waits for the next ping. */
	@Test
	public void queueWaitsForEachCondition() throws Exception
	{
		TestServer.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With uploads disabled the service still pings the server, which is what the wait below
		// observes.
		prefs.edit().putBoolean("upload_enabled", false).commit();
		long id = insert(app, picture(app, "PENDING_UPLOAD", "1"));
		startService();
		waitUntil("the ping", () -> lastBroadcast(UploadService.pingSuccessAction) != null);
		assertEquals("LANRALOR-DEV: Uploads Disabled | Enable uploads to begin uploading.", notification(1));

		prefs.edit().putBoolean("upload_enabled", true).putBoolean("wifi_only", true).commit();
		send(new Intent(UploadService.checkUploadsAction));
		// Each check request re-evaluates the conditions at once; send() idles the looper, so the
		// notification is already updated.
		assertEquals("LANRALOR-DEV: Waiting for WiFi network connectivity... | Uploads paused until WiFi network is restored.", notification(1));

		prefs.edit().putBoolean("wifi_only", false).commit();
		// The pause extra on a check request sets the paused state, which the status broadcast
		// then reports.
		send(new Intent(UploadService.checkUploadsAction).putExtra(UploadService.pauseAction, true));
		assertEquals("LANRALOR-DEV: Auto Upload Disabled | 1 pictures pending upload", notification(1));
		assertTrue(lastBroadcast(UploadService.serviceStatusAction).getBooleanExtra(UploadService.pauseAction, false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Clearing pause is not enough while the card is unmounted: the warning goes to
		// notification 2 and the status stays paused.
		send(new Intent(UploadService.checkUploadsAction).putExtra(UploadService.pauseAction, false));
		assertEquals("LANRALOR-DEV: SD Card NOT Mounted! | You must mount your SD Card before you can upload", notification(2));
		assertTrue(lastBroadcast(UploadService.serviceStatusAction).getBooleanExtra(UploadService.pauseAction, false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only the media-mounted broadcast clears the paused state in this sequence.
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertFalse(lastBroadcast(UploadService.serviceStatusAction).getBooleanExtra(UploadService.pauseAction, true));

		prefs.edit().putBoolean("charger_only", true).commit();
		send(new Intent(UploadService.checkUploadsAction));
		assertEquals("LANRALOR-DEV: Waiting for device charging... | Uploads paused until device is on a charger.", notification(1));
		// With charger_only set, the row is not attempted and stays pending.
		assertEquals("PENDING_UPLOAD", column(app, id, "uploadStatus"));

		// on the charger, but the server has gone away: the upload fails and waits for the next good ping
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The server stops after the charging broadcast, so the next check fails to reach it
		// rather than waiting for the charger.
		TestServer.stop();
		send(new Intent(UploadService.checkUploadsAction));
		// One failed attempt raises failureCount to 1, clears serverConnected and switches
		// notification 1 to the server-connectivity text.
		waitUntil("the failed ping", () -> "1".equals(column(app, id, "failureCount")) && !UploadService.serverConnected && notification(1)
				.equals("LANRALOR-DEV: Waiting for Lanralor server connectivity... | Uploads paused until access to Lanralor server is restored."));
		assertEquals("Communication error.  Please try again later.", column(app, id, "errorMsg"));
		TestServer.start();
		// Advancing the looper clock by ten seconds lets the delayed retry ping run now that the
		// server is back, and the pending upload then completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitUntil("the upload", () -> "UPLOAD_COMPLETE".equals(column(app, id, "uploadStatus")));
	}

	/**
	 * A row made before login and a failing row go to UPLOAD_ERROR, a failing tracking row is dropped, a VERSION answer and a
	 * failed dependency stop at once; RESTART_ALL_FAILED retries them.
	 */
	@Test
	public void failuresCountToTheErrorStateAndRestartAllFailedRetries() throws Exception
	{
		TestServer.start();
		// an upload server that wants a newer app (the stand-in server never asks)
		HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Counts the requests this server gets, proving the VERSION answer is not retried on its
		// own.
		AtomicInteger asked = new AtomicInteger();
		old.createContext("/upload/", exchange -> {
			asked.incrementAndGet();
			// The request body is drained before replying, so the client's upload write completes.
			exchange.getRequestBody().readAllBytes();
			byte[] body = "{\"errors\":[\"VERSION:Please update to 2.0\"],\"uploaded\":false}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		old.start();
		try {
			UploadVO beforeLogin = upload(app, "completion", "PENDING_UPLOAD", "3");
			// The test expects a row created under this user name to go straight to UPLOAD_ERROR.
			beforeLogin.createdBy = "UNVALIDATED USER";
			long unvalidated = insert(app, beforeLogin);
			UploadVO photo = picture(app, "PENDING_UPLOAD", "1");
			photo.parentId = "WO-1";
			File away = new File(photo.filePath + ".away");
			// The picture's file is moved away, so reading it fails on every attempt until it is
			// moved back.
			new File(photo.filePath).renameTo(away);
			long missing = insert(app, photo);
			Vector<GpsPoint> track = new Vector<>();
			track.add(new GpsPoint());
			ContentValues values = GpsPoint.toContentValues(app, track);
			// A tracking row whose OEM code differs from the service's is expected to be deleted
			// rather than uploaded.
			values.put("oemCode", "NOT-OURS");
			long tracking = insert(app, values);
			UploadVO versioned = upload(app, "completion", "PENDING_UPLOAD", "2");
			// Only this row points at the server above, so only it gets the VERSION answer.
			versioned.uploadUrl = "http://127.0.0.1:" + old.getAddress().getPort() + "/upload/";
			long version = insert(app, versioned);
			UploadVO completion = upload(app, "completion", "PENDING_UPLOAD", "1");
			// WO-1 is the parentId of the unreadable picture, so this completion cannot go while
			// that picture has not been uploaded.
			completion.dependencyId = "WO-1";
			long dependent = insert(app, completion);

			startService();
			// The dependent row's error state is the signal that every row has been tried.
			waitUntil("all attempts", () -> "UPLOAD_ERROR".equals(column(app, dependent, "uploadStatus")));
			assertEquals("Cannot upload until all dependencies are uploaded.", column(app, dependent, "errorMsg"));
			assertEquals("UPLOAD_ERROR", column(app, unvalidated, "uploadStatus"));
			assertEquals("UPLOAD_ERROR", column(app, missing, "uploadStatus"));
			// The unreadable picture is tried six times before it reaches UPLOAD_ERROR.
			assertEquals("6", column(app, missing, "failureCount"));
			assertEquals("Could not read file path: " + photo.filePath, column(app, missing, "errorMsg"));
			assertEquals(null, column(app, tracking, "_id"));
			assertEquals("VERSION", column(app, version, "uploadStatus"));
			assertEquals("1", column(app, version, "failureCount"));
			assertEquals("Please update to 2.0", column(app, version, "errorMsg"));
			// One request shows the VERSION state is final after a single answer.
			assertEquals(1, asked.get());
			assertEquals("LANRALOR-DEV: Upload Failure! | All dependent uploads must be uploaded first!  Please retry any upload errors.",
					notification(2));

			away.renameTo(new File(photo.filePath));
			// With the file back in place, restarting all failed rows lets the picture upload,
			// which in turn frees the dependent completion.
			send(new Intent(UploadService.restartAllFailedAction));
			waitUntil("the retries", () -> "UPLOAD_COMPLETE".equals(column(app, dependent, "uploadStatus")));
			assertEquals("UPLOAD_COMPLETE", column(app, missing, "uploadStatus"));
			assertEquals("VERSION", column(app, version, "uploadStatus"));
			// The VERSION row is asked once more on restart, gets the same answer, and keeps its
			// state.
			assertEquals(2, asked.get());
		}
		finally {
			// Stopped in finally with no delay, so the port is released even when an assertion
			// fails.
			old.stop(0);
		}
	}
}
