/*
 * Drives the work-order details screen under Robolectric against the real content providers.
 * Static helpers write an order and its services the way the download does, build the intent the
 * list sends, and make GPS fixes a set distance north of the order. Each test then opens the
 * screen and checks its text, service buttons, small map, options menu and the Mark Complete and
 * Delete flows. Every test starts with resetSingletons, and the map test in this package reuses
 * the same helpers.
 */
package com.lanralor.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.fragment.WorkOrderMapFragment;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.CertifiedLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The work-order details screen, opened with the intent the work-order list sends. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailsActivityTest
{
	/**
	 * Target coordinates for every located order; fix() and the map tests measure their offsets
	 * from this point.
	 */
	static final double LAT = 30.2672, LNG = -97.7431;
	/**
	 * Reassigned in setUp because Robolectric creates a new application for every test.
	 */
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Runs before any data is written, so the range, privileges and dialogs a test sets up are
		// not the ones an earlier test left behind.
		resetSingletons();
	}

	/** The app's singletons outlive one test's application. */
	static void resetSingletons()
	{
		// Static fields outlive the test that filled them, so without these resets a MarkComplete
		// privilege set true in one test would carry into the next.
		ReflectionHelpers.setStaticField(CertifiedLocationManager.class, "instance", null);
		ReflectionHelpers.setStaticField(UserInfo.class, "instance", null);
		ReflectionHelpers.setStaticField(DialogFactory.class, "instance", null);
	}

	/** One work order and its services {serviceId, serviceName, survey}, written as GetWorkOrdersTask writes them. */
	static void putWorkOrder(Context ctx, String number, String status, boolean located, String instructions,
			int unpublished, String[]... services)
	{
		ContentValues wo = new ContentValues();
		// The order id is the number with a W prefix. Upload rows point back to the order with
		// this id in key1 and the number in key2.
		wo.put("workOrderId", "W" + number);
		wo.put("workOrderNumber", number);
		wo.put("status", status);
		wo.put("address1", "1 Main St");
		wo.put("city", "Austin");
		wo.put("state", "TX");
		wo.put("zip", "78701");
		// An order without coordinates gets no GPS columns at all, which hides the Navigate item.
		if (located) {
			wo.put("gpsLatitude", String.valueOf(LAT));
			wo.put("gpsLongitude", String.valueOf(LNG));
		}
		wo.put("workOrderInfo", "Gate code 42");
		wo.put("instructions", instructions);
		// The tests use 0, 1 and 2. With 0, Mark Complete stays invisible; with more it shows when
		// allowed; completing an order sets it back to 0.
		wo.put("unpublished", unpublished);
		wo.put("owningUser", "tech@example.com");
		// One service row per array, each carrying both the order's id and its number; a null
		// third element gives a service with no survey template.
		ContentValues[] rows = new ContentValues[services.length];
		for (int i = 0; i < services.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("workOrderId", "W" + number);
			rows[i].put("workOrderNumber", number);
			rows[i].put("serviceId", services[i][0]);
			rows[i].put("serviceName", services[i][1]);
			rows[i].put("surveyTemplateId", services[i][2]);
		}
		ctx.getContentResolver().bulkInsert(ServiceProvider.contentUri, rows);
		ctx.getContentResolver().bulkInsert(WorkOrderProvider.contentUri, new ContentValues[] {wo});
	}

	/** The intent WorkOrderActivity sends when a row is opened. */
	static Intent detailsIntent(Context ctx, String number)
	{
		Intent intent = new Intent(ctx, WorkOrderDetailsActivity.class);
		intent.putExtra("WO_NUMBER", number);
		// The range comes from the location-manager singleton bound to ctx, so resetSingletons
		// must run before this intent is built.
		intent.putExtra("WO_CERT_RANGE", CertifiedLocationManager.getInstance(ctx).getRangeMeters());
		return intent;
	}

	/** A fix as the device's GPS gives it, dNorth meters (about) north of the work order. */
	static Location fix(double dNorth, float accuracy)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Dividing meters by 110852 turns the offset into degrees of latitude. fix(20, 5) lies 20
		// m north with 5 m accuracy, which the screen shows as 65.6 ft and 16.4 ft.
		l.setLatitude(LAT + dNorth / 110852.0);
		l.setLongitude(LNG);
		l.setAccuracy(accuracy);
		// Both the wall-clock stamp and the elapsed-realtime stamp are set to now, as a fix from
		// the device carries both.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** The options menu as the window builds it. */
	static Menu optionsMenu(WorkOrderDetailsActivity activity)
	{
		Menu menu = new MenuBuilder(activity);
		// Passing the options-panel feature runs the activity's own menu creation into this
		// MenuBuilder, so item visibility is whatever the activity set there.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static String text(android.app.Activity a, int id)
	{
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// activity has no view with this id.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowOrderServicesCertifiedDistanceAndMarkCompleteQueuesCompletion()
	{
		// Order 1001 is located and Open, has HTML instructions and one unpublished change. Photos
		// has no template; Inspection uses TPL-100.
		putWorkOrder(app, "1001", "Open", true, "<b>Ring twice</b>", 1,
				new String[] {"S1", "Photos", null}, new String[] {"S2", "Inspection", "TPL-100"});
		UploadVO pic = new UploadVO();
		pic.fileType = "picture";
		pic.key1 = "W1001";
		pic.key2 = "1001";
		pic.key3 = "S1";
		// A picture upload tied to the order (key1 holds the id, key2 the number) and to service
		// S1 (key3). It gives Photos its badge and makes View Photos visible.
		app.getContentResolver().insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(pic));
		UserInfo.getInstance(app).setPrivilege("MarkComplete", true);

		WorkOrderDetailsActivity activity =
				Robolectric.buildActivity(WorkOrderDetailsActivity.class, detailsIntent(app, "1001")).setup().get();

		assertEquals("1001", text(activity, ResourceIds.txtWoNumber));
		assertEquals("Open", text(activity, ResourceIds.txtWoStatus));
		assertEquals("1 Main St\nAustin, TX 78701", text(activity, ResourceIds.txtWoAddr));
		assertEquals("Info: Gate code 42", text(activity, ResourceIds.txtWoInfo));
		// No fix has arrived yet; the label changes once a fix is simulated below.
		assertEquals("Unknown", text(activity, ResourceIds.lblMapInfo));

		// Sorted by name; the photo service gets a badge with its picture count.
		LinearLayout services = (LinearLayout) activity.findViewById(ResourceIds.servicesGroup);
		assertEquals(2, services.getChildCount());
		// Photos was written first, yet Inspection is child 0. getCompoundDrawables returns left,
		// top, right and bottom, so index 2 is the right-hand badge slot.
		assertEquals("Inspection", ((Button) services.getChildAt(0)).getText().toString());
		assertNull(((Button) services.getChildAt(0)).getCompoundDrawables()[2]);
		assertEquals("Photos", ((Button) services.getChildAt(1)).getText().toString());
		assertTrue(((Button) services.getChildAt(1)).getCompoundDrawables()[2] instanceof LabelDrawable);

		WorkOrderMapFragment map = (WorkOrderMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(ResourceIds.woMapFragment);
		// One marker at the target and one polygon for the range around it.
		assertEquals(1, map.getMap().getMarkers().size());
		assertEquals(LAT, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-5);
		assertEquals(1, map.getMap().getPolygons().size());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The shadow delivers the fix to listeners, and idling the main looper lets the label
		// update. At 3.28084 ft per meter, 20 m gives 65.6 ft and 5 m gives 16.4 ft.
		shadowOf(lm).simulateLocation(fix(20, 5));
		ShadowLooper.idleMainLooper();
		assertEquals("Distance: 65.6 ft / Accuracy: 16.4 ft (certified)", text(activity, ResourceIds.lblMapInfo));

		Menu menu = optionsMenu(activity);
		assertTrue(menu.findItem(0).isVisible());  // Camera
		assertTrue(menu.findItem(1).isVisible());  // View Photos: the order has a picture
		assertTrue(menu.findItem(2).isVisible());  // Instructions
		assertFalse(menu.findItem(3).isVisible()); // Edit: only New or Ad Hoc orders
		assertTrue(menu.findItem(4).isVisible());  // Navigate: the order has coordinates
		assertTrue(menu.findItem(5).isVisible());  // Delete
		// clickMenuItem looks the item up by id, here Camera. The screen starts the camera for a
		// result and sends the order number under KEY_2, matching key2 of the picture above.
		shadowOf(activity).clickMenuItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(app.getPackageName() + ".TAKE_PICTURES", camera.getAction());
		assertEquals("1001", camera.getBundleExtra("BUSINESS_DATA").getString("KEY_2"));

		Button markComplete = (Button) activity.findViewById(ResourceIds.markCompleteBtn);
		assertEquals(View.VISIBLE, markComplete.getVisibility());
		// With the default settings a confirmation dialog comes first, and only its positive
		// button queues the completion and closes the screen.
		markComplete.performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		// Exactly one completion row is queued, keyed by the order id in key1 and marked with
		// evidence type Mark Complete.
		assertEquals(1, count(UploadsProvider.contentUri, "fileType=? AND key1=? AND evidenceType=?",
				"completion", "W1001", "Mark Complete"));
	}

	@Test
	public void menuAndMarkCompleteFollowOrderPrivilegeAndSettingsAndDeleteAsksFirst()
	{
		// Order 2002 is New and has no coordinates, no instructions and no unpublished changes.
		putWorkOrder(app, "2002", "New", false, null, 0, new String[] {"S1", "Photos", null});
		UserInfo.getInstance(app).setPrivilege("MarkComplete", true);

		WorkOrderDetailsActivity activity =
				Robolectric.buildActivity(WorkOrderDetailsActivity.class, detailsIntent(app, "2002")).setup().get();
		Menu menu = optionsMenu(activity);
		assertFalse(menu.findItem(1).isVisible()); // no pictures
		assertFalse(menu.findItem(2).isVisible()); // no instructions
		assertTrue(menu.findItem(3).isVisible());  // New orders can be edited
		assertFalse(menu.findItem(4).isVisible()); // no coordinates
		// Nothing to complete yet: the button keeps its place.
		assertEquals(View.INVISIBLE, activity.findViewById(ResourceIds.markCompleteBtn).getVisibility());

		// Delete is id 5. Nothing is removed until the dialog's positive button is clicked.
		shadowOf(activity).clickMenuItem(5);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		// Both tables lose every row for the number, not just the order row.
		assertEquals(0, count(WorkOrderProvider.contentUri, "workOrderNumber=?", "2002"));
		assertEquals(0, count(ServiceProvider.contentUri, "workOrderNumber=?", "2002"));

		// Without the privilege, or with the button hidden by the settings, it is gone; Delete too
		// when the settings forbid it.
		putWorkOrder(app, "3003", "Open", true, null, 2, new String[] {"S1", "Photos", null});
		// Order 3003 has two unpublished changes, so only the privilege and the settings decide
		// the button here. GONE, unlike INVISIBLE above, frees the button's space.
		UserInfo.getInstance(app).setPrivilege("MarkComplete", false);
		activity = Robolectric.buildActivity(WorkOrderDetailsActivity.class, detailsIntent(app, "3003")).setup().get();
		assertEquals(View.GONE, activity.findViewById(ResourceIds.markCompleteBtn).getVisibility());
		UserInfo.getInstance(app).setPrivilege("MarkComplete", true);
		// Preferences written here stay for the rest of this test, so the next activity sees both
		// settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mark_complete_button_hidden", true)
				.putBoolean("allow_work_order_delete", false).commit();
		activity = Robolectric.buildActivity(WorkOrderDetailsActivity.class, detailsIntent(app, "3003")).setup().get();
		assertEquals(View.GONE, activity.findViewById(ResourceIds.markCompleteBtn).getVisibility());
		assertFalse(optionsMenu(activity).findItem(5).isVisible());
	}

	@Test
	public void markCompleteWithoutConfirmationWaitsForHeldBackPictures()
	{
		// Without confirmation the click acts at once, so no dialog or looper idle comes between
		// the click and the checks. With pictures held back until completion, completing needs at
		// least one held-back picture for this order.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mark_complete_confirmation", false)
				.putBoolean("upload_pics_only_when_wo_complete", true).commit();
		putWorkOrder(app, "4004", "Open", true, null, 1, new String[] {"S1", "Photos", null});
		UserInfo.getInstance(app).setPrivilege("MarkComplete", true);
		WorkOrderDetailsActivity activity =
				Robolectric.buildActivity(WorkOrderDetailsActivity.class, detailsIntent(app, "4004")).setup().get();
		Button markComplete = (Button) activity.findViewById(ResourceIds.markCompleteBtn);

		// No picture held back for this order, only a survey of another: nothing is queued and the screen stays.
		UploadVO survey = new UploadVO();
		survey.key1 = "W5005";
		survey.evidenceType = "Survey";
		// This row is neither a picture nor for order W4004, so it does not let the order
		// complete.
		app.getContentResolver().insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(survey));
		markComplete.performClick();
		// The refusal is only a toast; no row is written and the screen stays open.
		assertEquals("Must take pictures first", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(0, count(UploadsProvider.contentUri, "fileType=?", "completion"));

		UploadVO pic = new UploadVO();
		pic.fileType = "picture";
		pic.key1 = "W4004";
		pic.uploadStatus = "PENDING_MARK_COMPLETE";
		// A picture waiting in PENDING_MARK_COMPLETE for W4004 is what lets the order complete.
		app.getContentResolver().insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(pic));
		markComplete.performClick();
		assertTrue(activity.isFinishing());
		// Completion queues one row that depends on W4004, releases the held picture to
		// PENDING_UPLOAD and clears the order's unpublished count.
		assertEquals(1, count(UploadsProvider.contentUri, "fileType=? AND dependencyId=?", "completion", "W4004"));
		assertEquals(1, count(UploadsProvider.contentUri, "fileType=? AND uploadStatus=?", "picture", "PENDING_UPLOAD"));
		assertEquals(1, count(WorkOrderProvider.contentUri, "workOrderId=? AND unpublished=0", "W4004"));
	}

	private int count(android.net.Uri uri, String selection, String... args)
	{
		// Counts matching rows with every column projected; the cursor is closed before the count
		// is returned.
		Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
