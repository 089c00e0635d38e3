/*
 * Tests CertifiedLocationManager as simulated GPS fixes reach it, with the work order's location
 * as the target. The helpers advance the main looper and a fix clock together, so the lock, the
 * master and their timers see consistent times. The tests check which fix getBestLocation keeps
 * under the lock, relock and out-of-range rules, and when the lock and the master expire. They
 * also check range and accuracy in feet, with the status text and colour.
 */
package com.lanralor.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanralor.mobile.resources.ColorResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J23: the certified location as the device's fixes reach it, with the work order's location as
 * target (range 300 ft, relock accuracy 30 ft, accuracy 1500 ft from config.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CertifiedLocationManagerTest
{
	private static final double LAT = 30.2672, LNG = -97.7431;
	private Application app;
	private LocationManager lm;
	private CertifiedLocationManager manager;
	/**
	 * Every fix the manager passes to the screen, including a null one when the master is dropped.
	 */
	private final List<Location> heard = new ArrayList<Location>();
	/**
	 * Wall-clock stamp for the next fix, moved by the same amount the looper is idled.
	 */
	private long clock;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Clears the singleton so each test's getInstance builds a fresh manager that reads the
		// current preferences.
		CertifiedLocationManager.instance = null;
		clock = System.currentTimeMillis();
	}

	/** As the details screen starts it: listener, updates, then the work order as target. */
	private void start()
	{
		manager = CertifiedLocationManager.getInstance(app);
		manager.setListener(new LocationCallback() {
			@Override
			public void onLocationChanged(Location location) {
				heard.add(location);
			}
		});
		manager.start();
		Location target = new Location("WorkOrdersDatabase");
		target.setLatitude(LAT);
		target.setLongitude(LNG);
		manager.setTargetLocation(target);
	}

	/** The device's next GPS fix, after the given wait, dNorth meters (about) north of the target. */
	private Location give(Duration after, double dNorth, float accuracy)
	{
		// Idling before the fix lets time-based work in the manager run first, such as lock
		// expiry; elapsedRealtimeNanos below then reflects the advanced clock.
		shadowOf(Looper.getMainLooper()).idleFor(after);
		clock += after.toMillis();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT + dNorth / 110852.0);
		l.setLongitude(LNG);
		l.setAccuracy(accuracy);
		l.setTime(clock);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Delivers the simulated fix to the manager's listener before returning.
		ShadowLooper.idleMainLooper();
		return l;
	}

	private static final Duration NEXT = Duration.ofSeconds(11);

	private void assertBest(Location expected)
	{
		// Only latitude and accuracy are compared, since every fix lies on the target's longitude.
		assertEquals(expected.getLatitude(), manager.getBestLocation().getLatitude(), 0);
		assertEquals(expected.getAccuracy(), manager.getBestLocation().getAccuracy(), 0);
	}

	@Test
	public void lockKeepsTheMasterInRangeAndRelocksOnBetterAccuracy()
	{
		start();
		Location master = give(Duration.ZERO, 20, 15);
		assertBest(master);
		give(NEXT, 30, 20); // in range, less accurate: the lock holds
		assertBest(master);
		Location relock = give(NEXT, 40, 12); // as accurate as the master or better
		assertBest(relock);
		give(NEXT, 10, 5);
		// The relock accuracy of 30 ft is 9.144 m, so an 8 m fix is taken while the 10 m fix after
		// it is not.
		Location good = give(NEXT, 15, 8); // under the relock accuracy of 30 ft, though worse than 5 m
		assertBest(good);
		give(NEXT, 15, 10);
		assertBest(good);
		// With the 11 s step that follows, this fix is stamped 49 s before the previous one.
		clock -= 60000; // a fix stamped well before the master never replaces it
		give(NEXT, 0, 1);
		assertBest(good);
		// The screen heard every fix, taken or not.
		assertEquals(7, heard.size());
	}

	@Test
	public void lockBreaksOnlyAfterThreeAccurateFixesOutOfRange()
	{
		start();
		Location master = give(Duration.ZERO, 20, 15);
		// 300 m is beyond the 300 ft (91.44 m) range.
		give(NEXT, 300, 150); // out of range, but too inaccurate to count
		give(NEXT, 300, 150);
		give(NEXT, 300, 150);
		assertBest(master);
		give(NEXT, 300, 10);
		give(NEXT, 300, 10);
		assertBest(master);
		// The third accurate out-of-range fix in a row breaks the lock and becomes the best
		// location.
		Location away = give(NEXT, 300, 10);
		assertBest(away);
		// Out of range nothing is locked: the next fix is taken whatever its accuracy.
		Location next = give(NEXT, 310, 60);
		assertBest(next);
	}

	@Test
	public void lockAndMasterExpire()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("certified_location_lock_minutes", 10).commit();
		start();
		Location master = give(Duration.ZERO, 20, 5);
		give(Duration.ofMinutes(5), 30, 20);
		assertBest(master);
		// With a 10 minute lock, the 5 minute fix is refused while the one at 11 minutes is taken.
		Location later = give(Duration.ofMinutes(6), 30, 20); // 11 minutes on: the lock has expired
		assertBest(later);
		// 60 minutes without a taken fix: the master is dropped and the screen told so.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		assertBest(later);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// The last taken fix was at 11 minutes; 60 minutes after it the master is cleared and null
		// is sent to the listener.
		assertNull(manager.getBestLocation());
		assertNull(heard.get(heard.size() - 1));
	}

	@Test
	public void rangeAndAccuracyAreCheckedInFeetWithStatusTextAndColour()
	{
		start();
		Location target = new Location("WorkOrdersDatabase");
		target.setLatitude(LAT);
		target.setLongitude(LNG);
		TextView status = new TextView(app);
		int inColour = app.getResources().getColor(ColorResources.loc_available);
		int outColour = app.getResources().getColor(ColorResources.out_of_range);

		// 100 m is 328 ft and 500 m is 1640 ft, and the 1500 ft accuracy shows as 457 meters.
		give(Duration.ZERO, 100, 500); // 328 ft away, 1640 ft accuracy
		assertFalse(manager.isWithinRange(target));
		assertFalse(manager.isWithinAccuracy());
		assertTrue(manager.getStatusMessage().startsWith("Distance to address: 328 ft\nOut of Certified Range of 300 ft!"
				+ "\nOut of Certified Accuracy of 457 meters!\nAccuracy: 1640 ft"));
		manager.updateStatusView(app, status);
		assertEquals(outColour, status.getCurrentTextColor());

		// 15 m of accuracy is 49 ft, inside the limit, so only the range message remains, and the
		// colour stays out_of_range.
		give(NEXT, 100, 15); // out of range alone
		assertTrue(manager.isWithinAccuracy());
		assertTrue(manager.getStatusMessage().startsWith(
				"Distance to address: 328 ft\nOut of Certified Range of 300 ft!\nAccuracy: 49 ft"));
		manager.updateStatusView(app, status);
		assertEquals(outColour, status.getCurrentTextColor());

		give(NEXT, 85, 15); // 278 ft: in range
		assertTrue(manager.isWithinRange(target));
		manager.updateStatusView(app, status);
		// In range and accurate, the view gets the short distance line and the loc_available
		// colour.
		assertEquals("Distance to address: 278 ft (accuracy: 49 ft)", status.getText().toString());
		assertEquals(inColour, status.getCurrentTextColor());

		// The server's range (validate's certifiedRange, in feet) takes effect on reload.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("certified_range_feet", 250).commit();
		manager.loadPreferences();
		assertFalse(manager.isWithinRange(target));
		// loadPreferences rereads the range: 250 ft is 76.2 m, so the fix at 278 ft is now out of
		// range.
		assertEquals(76.2f, manager.getRangeMeters(), 0.01f);
	}
}
