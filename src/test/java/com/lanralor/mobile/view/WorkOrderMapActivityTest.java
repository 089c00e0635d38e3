/*
 * Checks the full-screen work-order map reached from the details screen, and the map fragment both
 * screens use. The first test builds the details screen with WorkOrderDetailsActivityTest's
 * helpers and follows the intent its small map starts. It then drives the map screen: the marker
 * and range ring, the provider status bar, distances from simulated fixes, the three zoom modes,
 * the info toggle and the location-settings dialog. The second test hosts the fragment alone and
 * checks that it redraws its target when its view is rebuilt from the back stack.
 */
package com.lanralor.mobile.view;

import static com.lanralor.mobile.view.WorkOrderDetailsActivityTest.LAT;
import static com.lanralor.mobile.view.WorkOrderDetailsActivityTest.LNG;
import static com.lanralor.mobile.view.WorkOrderDetailsActivityTest.fix;
import static com.lanralor.mobile.view.WorkOrderDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lanralor.mobile.fragment.WorkOrderMapFragment;
import com.lanralor.mobile.resources.ColorResources;
import com.lanralor.mobile.resources.ResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The work-order map, opened by a tap on the small map of the details screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderMapActivityTest
{
	@Before
	public void setUp()
	{
		// Same reset as the details test, since detailsIntent reads the location-manager
		// singleton.
		WorkOrderDetailsActivityTest.resetSingletons();
	}

	@Test
	public void mapShowsTargetStatusBarZoomModesAndSettings()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The device has both location providers on.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled before any screen is built, so the status bar starts with
		// both at On.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		WorkOrderDetailsActivityTest.putWorkOrder(app, "1001", "Open", true, null, 0, new String[] {"S1", "Photos", null});
		ActivityController<WorkOrderDetailsActivity> details = Robolectric.buildActivity(WorkOrderDetailsActivity.class,
				WorkOrderDetailsActivityTest.detailsIntent(app, "1001")).setup();
		// A tap on the small map (the fragment's view wraps the MapView).
		ViewGroup fragmentView = (ViewGroup) details.get().getSupportFragmentManager()
				.findFragmentById(ResourceIds.woMapFragment).getView();
		((MapView) fragmentView.getChildAt(0)).performClick();
		// Child 0 of the fragment's view is the MapView, and clicking it is what starts the map
		// screen.
		Intent intent = shadowOf(details.get()).getNextStartedActivity();
		assertEquals(WorkOrderMapActivity.class.getName(), intent.getComponent().getClassName());
		// The details screen is paused before the map screen is created, in the order a device
		// moves between them.
		details.pause();

		WorkOrderMapActivity activity = Robolectric.buildActivity(WorkOrderMapActivity.class, intent).setup().get();
		GoogleMap map = ((WorkOrderMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(ResourceIds.woMapFragment)).getMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals(LNG, map.getMarkers().get(0).getPosition().longitude, 1e-9);
		// The range ring: 21 points 300 ft (91.44 m) around the target, in the range colours.
		assertEquals(21, map.getPolygons().get(0).getPoints().size());
		// Point 5 of the ring has the target's longitude and lies 91.44 m north, which is 91.44 /
		// 110852 degrees above LAT, within 2e-6.
		assertEquals(LNG, map.getPolygons().get(0).getPoints().get(5).longitude, 1e-9);
		assertEquals(LAT + 91.44 / 110852.0, map.getPolygons().get(0).getPoints().get(5).latitude, 2e-6);
		assertEquals(app.getResources().getColor(ColorResources.certRangeFill), map.getPolygons().get(0).getFillColor());

		assertEquals("Property & Current Location", text(activity, ResourceIds.woMapZoomTo));
		assertEquals("On", text(activity, ResourceIds.woMapGPS));
		assertEquals("On", text(activity, ResourceIds.woMapNetwork));
		assertEquals("Off", text(activity, ResourceIds.woMapOnline));

		// A fix 430 m north with 8 m accuracy reads 1410.8 ft and 26.2 ft once the looper runs:
		// 430 × 3.28084 ≈ 1410.76 and 8 × 3.28084 ≈ 26.25.
		shadowOf(lm).simulateLocation(fix(430, 8));
		ShadowLooper.idleMainLooper();
		assertEquals("1410.8 ft", text(activity, ResourceIds.woMapDistance));
		assertEquals("26.2 ft", text(activity, ResourceIds.woMapAccuracy));
		// A provider turned off after the screen is up also updates the bar once the looper idles.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		assertEquals("Off", text(activity, ResourceIds.woMapNetwork));

		// The zoom button cycles current, property, both, and the camera follows.
		View zoom = activity.findViewById(ResourceIds.zoomToggleBtn);
		// In Current Location mode the southern edge of the shown region is the fix's latitude. In
		// Property mode the northern edge is LAT, and in the combined mode the region runs from
		// LAT to the fix.
		zoom.performClick();
		assertEquals("Current Location", text(activity, ResourceIds.woMapZoomTo));
		assertEquals(LAT + 430 / 110852.0, shown(map).southwest.latitude, 1e-9);
		zoom.performClick();
		assertEquals("Property Location", text(activity, ResourceIds.woMapZoomTo));
		assertEquals(LAT, shown(map).northeast.latitude, 1e-9);
		zoom.performClick();
		assertEquals("Property & Current Location", text(activity, ResourceIds.woMapZoomTo));
		assertEquals(LAT, shown(map).southwest.latitude, 1e-9);
		assertEquals(LAT + 430 / 110852.0, shown(map).northeast.latitude, 1e-9);

		View bar = activity.findViewById(ResourceIds.woMapBar);
		// The info button switches the status bar between GONE and VISIBLE.
		activity.findViewById(ResourceIds.mapInfoBtn).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		activity.findViewById(ResourceIds.mapInfoBtn).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The settings button asks first; the dialog's positive button opens the system location
		// settings.
		activity.findViewById(ResourceIds.locSettingsBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void mapFragmentBackFromTheBackStackDrawsTheTargetOnItsNewMap()
	{
		// A bare host activity whose content is a container with id 1, where the fragment is added
		// and later replaced.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout box = new FrameLayout(host);
		box.setId(1);
		host.setContentView(box);
		FragmentManager fm = host.getSupportFragmentManager();
		WorkOrderMapFragment fragment = new WorkOrderMapFragment();
		fm.beginTransaction().add(1, fragment).commit();
		fm.executePendingTransactions();
		Location target = new Location("");
		target.setLatitude(LAT);
		target.setLongitude(LNG);
		target.setAccuracy(91.44f);
		// The target is set after executePendingTransactions has run the add, so the fragment
		// already has its view and first map.
		fragment.setTargetLocation(target);
		GoogleMap first = fragment.getMap();
		assertEquals(1, first.getMarkers().size());

		// another screen replaces the map, then Back brings it again with a new view
		fm.beginTransaction().replace(1, new Fragment()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		fm.popBackStackImmediate();
		assertNotSame(first, fragment.getMap());
		assertEquals(1, fragment.getMap().getMarkers().size());
		assertEquals(1, fragment.getMap().getPolygons().size());
	}

	private static LatLngBounds shown(GoogleMap map)
	{
		// The lat/lng bounds the camera currently shows, read through the map's projection.
		return map.getProjection().getVisibleRegion().latLngBounds;
	}
}
