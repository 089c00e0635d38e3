/*
 * Shared helpers for the upload tests. device() prepares the emulated device, resets the upload
 * service's static state, and routes AsyncTask work to one daemon thread whose failures are
 * recorded. upload() and picture() build rows the way the app fills them from its configuration;
 * insert, column and count go through the uploads provider. waitUntil and finishAsyncTasks drive
 * the main looper and fail with the first recorded crash, so device() must run before either is
 * used.
 */
package com.lanralor.mobile.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test support: upload rows made as the app makes them, a device with its card mounted, bounded waits. */
public final class UploadTestSupport
{
	/** What background tasks threw (the app's own handler would only report it). */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();
	/** Runs the AsyncTasks one at a time, as the platform's serial executor does, and keeps what they throw. */
	private static final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
		// A daemon thread, so a task that never ends cannot keep the test JVM alive.
		Thread thread = new Thread(task, "async-tasks");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Static helpers only; never instantiated.
	 */
	private UploadTestSupport()
	{
	}

	/** A device as the app expects it: SD card mounted, background data on (always true on current Android), a logged-in user. */
	public static void device(Context context)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("created_by", "tech1@example.com")
				.putString("created_by_subuser", "tech1@example.com").commit();
		// Cleared per test so an earlier test's failure is not reported again; the default handler
		// records uncaught exceptions from any thread.
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Every AsyncTask runs on the single background thread; a throw is recorded rather than
		// lost, so noCrash can report it.
		ShadowPausedAsyncTask.overrideExecutor(task -> background.execute(() -> {
			try {
				task.run();
			}
			catch (Throwable e) {
				crashes.add(e);
			}
		}));
		// The service's state is static: start each test from a fresh process's state.
		UploadService.paused = false;
		UploadService.waitingForNetwork = false;
		UploadService.connectionState = NetworkState.CONNECTED;
		CertifiedLocationManager.instance = null;
		try {
			// GpsTrackingManager's instance is cleared through reflection with setAccessible; a
			// renamed field fails setup at once as IllegalStateException.
			Field tracker = GpsTrackingManager.class.getDeclaredField("instance");
			tracker.setAccessible(true);
			tracker.set(null, null);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An upload row filled from the configuration the way the app fills one. */
	public static UploadVO upload(Context context, String fileType, String status, String key2)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		UploadVO vo = new UploadVO();
		vo.fileType = fileType;
		vo.uploadStatus = status;
		// Absent configuration keys leave these fields null.
		vo.oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
		vo.lanralorApiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		vo.uploadUrl = prefs.getString(ConfigKey.lanralor_upload_url.toString(), null);
		vo.createdBy = prefs.getString("created_by", null);
		vo.createdBySubUser = prefs.getString("created_by_subuser", null);
		// key2 "2001" gives key1 "WO-2001", the work order id the tests insert and refer to.
		vo.key1 = "WO-" + key2;
		vo.key2 = key2;
		vo.gpsTimestamp = Long.toString(System.currentTimeMillis());
		return vo;
	}

	/** A picture upload with its JPEG file on the card and the file's signature. */
	public static UploadVO picture(Context context, String status, String key2) throws Exception
	{
		UploadVO vo = upload(context, "picture", status, key2);
		// Pictures are written under a directory named for the OEM code on the emulated card.
		File dir = new File(Environment.getExternalStorageDirectory(), vo.oemCode);
		dir.mkdirs();
		// The nanoTime suffix keeps two pictures with the same key2 from sharing a file.
		File file = new File(dir, key2 + "-" + System.nanoTime() + ".jpg");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40×30 bitmap compressed as JPEG at quality 90 gives real image bytes for the service
		// to read.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] bytes = jpeg.toByteArray();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		vo.filePath = file.getAbsolutePath();
		// The signature covers exactly the bytes written, so changing the file afterwards breaks
		// the match.
		vo.securitySignature = CryptoUtil.sha256Hex(bytes);
		return vo;
	}

	public static long insert(Context context, UploadVO vo)
	{
		return insert(context, UploadVO.uploadToContentValues(vo));
	}

	public static long insert(Context context, ContentValues values)
	{
		Uri uri = context.getContentResolver().insert(UploadsProvider.contentUri, values);
		// The new row's id is the last segment of the returned Uri, so a Uri ending in "/5" gives
		// 5.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** The given column of one upload row. */
	public static String column(Context context, long id, String column)
	{
		Cursor c = context.getContentResolver().query(UploadsProvider.contentUri, new String[] { column }, "_id=?",
				new String[] { Long.toString(id) }, null);
		try {
			// Null when no row has that id, which is how the tests observe a deleted row.
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally {
			c.close();
		}
	}

	public static int count(Context context, String where, String... args)
	{
		// A null where clause counts every upload row.
		Cursor c = context.getContentResolver().query(UploadsProvider.contentUri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	public static void noCrash()
	{
		if (!crashes.isEmpty()) {
			// Only the first recorded failure is attached as the cause.
			throw new AssertionError("A background task failed", crashes.get(0));
		}
	}

	/** Lets the AsyncTasks queued so far finish and deliver their results. */
	public static void finishAsyncTasks() throws InterruptedException
	{
		try {
			// The executor is single-threaded and first-in first-out, so this empty task completes
			// only after every task queued before it.
			background.submit(() -> {
			}).get(30, TimeUnit.SECONDS);
		}
		catch (ExecutionException | TimeoutException e) {
			throw new AssertionError("The background tasks did not finish", e);
		}
		// Results that the finished tasks posted back are delivered only when the main looper
		// runs.
		ShadowLooper.idleMainLooper();
		noCrash();
	}

	/** Runs the main looper until the condition holds, for at most 30 s (background tasks run on real threads). */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is 30000 ms from now.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling each round delivers what the background threads posted to the main looper.
			ShadowLooper.idleMainLooper();
			// A failed background task is reported before the condition is checked, so it shows up
			// as that failure rather than a timeout.
			noCrash();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// Sleeping briefly gives the real background threads time to progress between checks.
			Thread.sleep(20);
		}
	}
}
