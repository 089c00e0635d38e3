/*
 * Test helper that puts the app into a logged-in, online state the way the login screen would.
 * login starts the server, runs ValidateTask and pumps the main looper until the task finishes,
 * then checks that the UserInfo singleton is authenticated. goOnline creates UploadService and
 * waits for its serverConnected flag. Call login first, because it is what starts the server that
 * the ping reaches.
 */
package com.lanralor.customer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.lanralor.TestServer;
import com.lanralor.customer.api.ValidateTask;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.service.UploadService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A user logged in against the stand-in server, as the login screen leaves it. */
public final class TestSession {
	public static final String USER = "tech1@example.com";

	private TestSession() {
	}

	/** Logs in through the app's ValidateTask, as the login button does. */
	public static UserInfo login() throws Exception {
		return login(USER, "fieldpass1");
	}

	public static UserInfo login(String userName, String password) throws Exception {
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		ValidateTask task = new ValidateTask(app, null);
		task.execute(new String[] { userName, password });
		// Idling the main looper lets onPostExecute run, and a finished AsyncTask only reports
		// FINISHED once that step has run on the main thread.
		waitFor("login", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		UserInfo user = UserInfo.getInstance(app);
		assertTrue(user.authenticated);
		return user;
	}

	/** Starts the upload service as the login screen does; its ping puts the app online. */
	public static UploadService goOnline() throws Exception {
		UploadService service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1).get();
		waitFor("ping", () -> UploadService.serverConnected);
		return service;
	}

	/** Runs the main looper until the condition holds (at most 30 s). */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Example: a condition that becomes true after 50 ms passes on roughly the sixth pass,
		// because each pass idles the looper and then sleeps 10 ms.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
