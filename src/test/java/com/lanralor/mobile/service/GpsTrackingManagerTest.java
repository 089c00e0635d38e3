/*
 * Tests GpsTrackingManager turning location fixes into "tracking" upload rows in UploadsProvider.
 * Fixes close together merge into one point that spans both fix times. A track that has grown old
 * enough is written as a row, and trackNow writes the current fix at once and broadcasts
 * checkUploadsAction. trackingRows reads each row's JSON back as the gps points of its first
 * device. Points record the tracking group that was current at their own fix.
 */
package com.lanralor.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanralor.mobile.db.UploadsProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingManagerTest
{
	private static Location fix(double lat, double lng, float accuracy, long time)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static List<JSONArray> trackingRows(Context context) throws Exception
	{
		List<JSONArray> rows = new ArrayList<>();
		// Ascending _id returns rows in the order they were written, so rows.get(1) is the second
		// row.
		Cursor c = context.getContentResolver().query(UploadsProvider.contentUri, new String[] { "surveyAnswerJSON" }, "fileType=?",
				new String[] { "tracking" }, "_id ASC");
		while (c.moveToNext()) {
			// Each row's surveyAnswerJSON holds devices[0].gps, an array of points that are
			// themselves arrays.
			rows.add(new JSONObject(c.getString(0)).getJSONArray("devices").getJSONObject(0).getJSONArray("gps"));
		}
		c.close();
		return rows;
	}

	/** J22: nearby fixes merge into one point, an old track becomes a tracking upload row; "track now" queues the current fix at once. */
	@Test
	public void mergesFixesIntoTrackingRowsAndTracksNow() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		UploadTestSupport.device(app);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider must be enabled for simulated fixes to reach the tracker.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the upload service creates it at its start; gps_tracking is on in config.json
		GpsTrackingManager tracker = GpsTrackingManager.getInstance(app);
		// The first fix is stamped 40 minutes ago and the second 31 minutes after it, so the
		// merged track is old enough to be written.
		long start = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(40);
		long later = start + TimeUnit.MINUTES.toMillis(31);

		shadowOf(lm).simulateLocation(fix(40.0, -75.0, 8, start));
		ShadowLooper.idleMainLooper();
		// One fix alone writes no row.
		assertEquals(0, trackingRows(app).size());
		shadowOf(lm).simulateLocation(fix(40.0005, -75.0, 12, later));
		ShadowLooper.idleMainLooper();
		List<JSONArray> rows = trackingRows(app);
		assertEquals(1, rows.size());
		assertEquals(1, rows.get(0).length());
		JSONArray point = rows.get(0).getJSONArray(0);
		assertEquals(40.0, point.getDouble(0), 1e-9);
		// The merged point keeps the first fix's latitude but index 2 holds 12, the second fix's
		// accuracy. Indexes 6 and 7 hold the first and last fix times in seconds.
		assertEquals(12, point.getInt(2));
		assertEquals(start / 1000, point.getLong(6));
		assertEquals(later / 1000, point.getLong(7));

		// a fix 9 minutes on is not logged by itself; "track now" queues it straight away
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		shadowOf(lm).simulateLocation(fix(40.02, -75.0, 10, later + TimeUnit.MINUTES.toMillis(9)));
		ShadowLooper.idleMainLooper();
		assertEquals(1, trackingRows(app).size());
		// trackNow writes the unlogged fix at 40.02 as a new row without waiting, then broadcasts
		// checkUploadsAction last.
		tracker.trackNow();
		rows = trackingRows(app);
		assertEquals(2, rows.size());
		assertEquals(40.02, rows.get(1).getJSONArray(0).getDouble(0), 1e-9);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(UploadService.checkUploadsAction, sent.get(sent.size() - 1).getAction());

		// a fix, then a work order's group (no fix yet for it), then its own point 30 minutes on:
		// the earlier point keeps having no group
		long next = later + TimeUnit.MINUTES.toMillis(39);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		shadowOf(lm).simulateLocation(fix(40.04, -75.0, 10, next));
		ShadowLooper.idleMainLooper();
		tracker.setTrackingGroup("1001");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		shadowOf(lm).simulateLocation(fix(40.06, -75.0, 10, next + TimeUnit.MINUTES.toMillis(30)));
		ShadowLooper.idleMainLooper();
		tracker.trackNow();
		rows = trackingRows(app);
		assertEquals(3, rows.size());
		assertEquals(2, rows.get(2).length());
		// The point whose fix came before setTrackingGroup has null at index 8, and only the later
		// point carries "1001".
		assertTrue(rows.get(2).getJSONArray(0).isNull(8));
		assertEquals("1001", rows.get(2).getJSONArray(1).getString(8));
	}
}
