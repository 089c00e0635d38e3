/*
 * Feeds simulated fixes through Robolectric's LocationManager into a freshly reset
 * CertifiedLocationManager and reads the LocationView of a LocationPanel built on it. Two GPS
 * fixes near the target fill the best and last rows with distance, accuracy and reason. A network
 * fix whose provider has been reported as temporarily unavailable then shows that each row reports
 * the status of its own fix's provider.
 */
package com.lanralor.mobile.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.os.SystemClock;

import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.view.LocationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The camera's debug panel: the certified (best) fix and the last fix, each with why it was judged so. */
@RunWith(RobolectricTestRunner.class)
public class LocationPanelTest
{
	@Test
	public void panelShowsBestAndLastFixWithTheirReasons()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the singleton makes getInstance build a manager for this application with no
		// fixes from earlier tests.
		ReflectionHelpers.setStaticField(CertifiedLocationManager.class, "instance", null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location target = new Location("WorkOrdersDatabase");
		target.setLatitude(30.2672);
		target.setLongitude(-97.7431);
		CertifiedLocationManager manager = CertifiedLocationManager.getInstance(app);
		manager.start();
		manager.setTargetLocation(target);
		LocationPanel panel = new LocationPanel(app, manager, target);
		LocationView view = (LocationView) panel.getView();

		// Dividing metres by 110852.0 gives a latitude offset, so this fix lies 20 m north with 5
		// m accuracy, which the panel shows as 65.6 ft and 16.4 ft.
		shadowOf(lm).simulateLocation(fix(30.2672 + 20 / 110852.0, 5));
		// Advances the main looper's clock by 11 s and runs the tasks due in that span before the
		// second fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// This fix is 30 m away with 20 m accuracy; it is worse, so the first fix stays best and
		// this one shows as the last fix, 98.4 ft, "locked, less accurate".
		shadowOf(lm).simulateLocation(fix(30.2672 + 30 / 110852.0, 20));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals("65.6 ft", view.bestDistanceView.getText().toString());
		assertEquals("16.4 ft", view.bestAccuracyView.getText().toString());
		assertEquals("first update", view.bestReasonView.getText().toString());
		assertEquals("98.4 ft", view.lastDistanceView.getText().toString());
		assertEquals("locked, less accurate", view.lastReasonView.getText().toString());
		assertEquals("gps", view.lastProviderView.getText().toString());
		assertEquals("AVAILABLE", view.lastProviderStatusView.getText().toString());

		// Each row shows the status of its own fix's provider.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The status change is passed straight to the manager's provider callback.
		manager.onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		// The network fix is 30 m away with 40 m accuracy, so the best row stays on the first GPS
		// fix and its AVAILABLE status.
		Location network = fix(30.2672 + 30 / 110852.0, 40);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf(lm).simulateLocation(network);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("network", view.lastProviderView.getText().toString());
		assertEquals("TEMPORARILY_UNAVAILABLE", view.lastProviderStatusView.getText().toString());
		assertEquals("AVAILABLE", view.bestProviderStatusView.getText().toString());
	}

	private static Location fix(double latitude, float accuracy)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(-97.7431);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		// Elapsed time comes from Robolectric's clock, the same clock that idleFor advances.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}
}
