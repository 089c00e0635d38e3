/*
 * Drives WorkOrderActivity under Robolectric after TestSession logs in and goes online. It covers
 * refresh, search, opening rows, Load, Delete All, deep links, scanned codes, and the template,
 * survey-answer and geocoding work that follows a load. The screen works in the background, so
 * helpers poll with waitFor: search waits for the adapter to swap its cursor, and waitIdle waits
 * for the refresh and survey progress dialogs to be removed. Dialogs are found by title among
 * Robolectric's shown dialogs or through the fragment tagged "dialog", and rows are read by
 * building each adapter view.
 */
package com.lanralor.customer.view;

import static com.lanralor.customer.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lanralor.customer.TestSession;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.R;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.survey.provider.AnswersProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J6-J9: the work-order list, logged in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkOrderActivityTest.DeviceGeocoder.class)
public class WorkOrderActivityTest {

	/**
	 * The device's geocoding service: answers the addresses it knows, and finds nothing for the
	 * others. (Without it, Robolectric's location service never answers, and each address blocks
	 * the app's AsyncTasks for minutes.)
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Filled by the geocoding test before the screen opens; a key must equal the full address
		 * text the app asks for, newlines included.
		 */
		static final Map<String, Address> KNOWN = new HashMap<>();

		/**
		 * Shadows the listener form of getFromLocationName and answers at once on the calling
		 * thread, with one match or an empty list, never null.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLng,
				double upperRightLat, double upperRightLng, Geocoder.GeocodeListener listener) {
			Address found = KNOWN.get(name);
			listener.onGeocode(found == null ? Collections.<Address>emptyList() : Collections.singletonList(found));
		}
	}

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * setup takes the activity through create, start, resume and visible, so the menu and list
	 * exist when this returns.
	 */
	private static WorkOrderActivity open(Intent intent) {
		return Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().get();
	}

	private static Intent link(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}

	/** The work order numbers the list shows, top to bottom. */
	static List<String> rows(WorkOrderActivity a) {
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < a.workOrderList.getCount(); i++) {
			// A fresh row view is built for every position, so rows are read whether or not they
			// are laid out on screen.
			numbers.add(text(a.workOrderList.getAdapter().getView(i, null, a.workOrderList), R.id.workOrderNumberText));
		}
		return numbers;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Types into the search field and waits for the list to be filtered. */
	static List<String> search(WorkOrderActivity a, String text) throws Exception {
		// The cursor before typing is kept, so the wait ends when the adapter has swapped in the
		// filtered cursor.
		Cursor before = ((WorkOrderCursorAdapter) a.workOrderList.getAdapter()).getCursor();
		a.searchEditText.setText(text);
		waitFor("filter", () -> ((WorkOrderCursorAdapter) a.workOrderList.getAdapter()).getCursor() != before);
		return rows(a);
	}

	/**
	 * Waits until the screen has removed its refresh progress (dialog 1) and survey data progress
	 * (dialog 7). Robolectric's removeDialog only forgets a managed dialog, so the removal is what
	 * the test sees.
	 */
	private static void waitIdle(WorkOrderActivity a) throws Exception {
		waitFor("refresh", () -> shadowOf(a).getDialogById(1) == null && shadowOf(a).getDialogById(7) == null);
	}

	/**
	 * Returns the first showing dialog whose title matches exactly, or null; isShowing skips
	 * dialogs already dismissed.
	 */
	private static AlertDialog showing(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Idling the main looper lets work posted by the click run before the test continues.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** "Load": types the number into the input dialog and waits for the save question. */
	private static AlertDialog load(WorkOrderActivity a, String number) throws Exception {
		shadowOf(a).clickMenuItem(6);
		ShadowLooper.idleMainLooper();
		AlertDialog input = fragmentDialog(a);
		((EditText) input.findViewById(ResourceIds.inputEdit)).setText(number);
		click(input, DialogInterface.BUTTON_POSITIVE);
		// The save question is looked up only after the load's progress is gone, and is null if
		// the load showed none.
		waitIdle(a);
		return showing("Save This Work Order?");
	}

	/** The dialog of the fragment the screen shows under the tag "dialog". */
	private static AlertDialog fragmentDialog(WorkOrderActivity a) {
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	/**
	 * Counts matching rows straight from the provider, independent of the list, and closes the
	 * cursor.
	 */
	private int count(Uri uri, String where, String... args) {
		Cursor c = resolver.query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** J6: Refresh with its progress dialog, the rows, search as the user types, opening a row. */
	@Test
	public void refreshShowsRowsSearchesAndOpensThem() throws Exception {
		TestSession.login();
		TestSession.goOnline();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manual_work_order_mgmt", false).commit();
		WorkOrderActivity a = open(new Intent());

		// Menu item 2 starts a refresh; its progress dialog, id 1, is already showing right after
		// the click, before the task ends.
		shadowOf(a).clickMenuItem(2);
		ProgressDialog progress = (ProgressDialog) shadowOf(a).getDialogById(1);
		assertTrue(progress.isShowing());
		assertEquals("Refreshing Work Orders", shadowOf(progress).getMessage().toString());
		waitIdle(a);

		assertEquals(Arrays.asList("1001", "1002", "2001"), rows(a));
		View row = a.workOrderList.getAdapter().getView(0, null, a.workOrderList);
		assertEquals("ACME", text(row, R.id.workOrderClientCodeText));
		assertEquals("Open", text(row, R.id.workOrderStatusText));
		assertEquals("1100 Congress Ave, Austin TX 78701", text(row, R.id.addressText));
		assertEquals("EXTERIOR PHOTOS, PROPERTY CHECK", text(row, R.id.servicesText));
		TextView due = (TextView) row.findViewById(R.id.dueDateText);
		assertEquals("Due: 01/01/26", due.getText().toString());
		assertEquals(Color.parseColor("#FF0000"), due.getCurrentTextColor());

		// The search key is sent first; typing "lamar" then leaves only 2001, whose address is on
		// Lamar.
		a.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals(Arrays.asList("2001"), search(a, "lamar"));

		// a photos work order opens its details
		a.workOrderList.performItemClick(null, 0, a.workOrderList.getItemIdAtPosition(0));
		// Position 0 is 2001 here, since the filter left only that row.
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(WorkOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2001", details.getStringExtra("WO_NUMBER"));

		// a survey work order offers its surveys, and the one picked opens with its template
		waitFor("templates", () -> count(SurveyProvider.contentUri, null) == 2);
		// The survey choice needs the refresh's two templates in SurveyProvider; setting
		// lastAction to "survey" on 1001 changes its tap to a survey picker, and the search puts
		// 1001 at position 0.
		ContentValues survey = new ContentValues();
		survey.put("lastAction", "survey");
		resolver.update(WorkOrderProvider.contentUri, survey, "workOrderNumber=?", new String[] { "1001" });
		assertEquals(Arrays.asList("1001"), search(a, "Congress"));
		a.workOrderList.performItemClick(null, 0, a.workOrderList.getItemIdAtPosition(0));
		ShadowLooper.idleMainLooper();
		AlertDialog picker = showing("Surveys");
		assertNotNull(picker);
		// The second choice is Property Check, which the started intent carries under KEY_4 in
		// BUSINESS_DATA, with the template JSON for TPL-100.
		shadowOf(picker).clickOnItem(1);
		Intent surveyIntent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.lanralor.mobile.EDIT_SURVEY", surveyIntent.getAction());
		assertEquals("Property Check", surveyIntent.getBundleExtra("BUSINESS_DATA").getString("KEY_4"));
		assertTrue(surveyIntent.getStringExtra("SURVEY_TEMPLATE").contains("\"surveyTemplateId\":\"TPL-100\""));
	}

	/** Refresh on select: a refresh asked for while a tapped row loads ends with no row to open. */
	@Test
	public void refreshWhileATappedRowLoads() throws Exception {
		TestSession.login();
		TestSession.goOnline();
		// With refresh_wo_on_select set, the tap below starts a load of that row, and the second
		// menu refresh is asked for while it runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manual_work_order_mgmt", false).putBoolean("refresh_wo_on_select", true).commit();
		WorkOrderActivity a = open(new Intent());
		shadowOf(a).clickMenuItem(2);
		waitIdle(a);
		a.workOrderList.performItemClick(null, 0, a.workOrderList.getItemIdAtPosition(0));
		shadowOf(a).clickMenuItem(2);
		// refreshTask is a private field read by reflection; its FINISHED status marks the end of
		// the task last stored there.
		waitFor("both loads", () -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(a, "refreshTask").getStatus()
				== AsyncTask.Status.FINISHED);
		waitIdle(a);
		// No screen was started from the tap, and the list still holds all three orders.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(Arrays.asList("1001", "1002", "2001"), rows(a));
	}

	/** J7: "Load" by number, then "Save this work order?"; "Delete All" with its confirmation. */
	@Test
	public void loadByNumberAsksToSaveAndDeleteAllClears() throws Exception {
		TestSession.login();
		TestSession.goOnline();
		WorkOrderActivity a = open(new Intent());

		// The save question's message starts with number and status, then the two address lines.
		AlertDialog save = load(a, "1002");
		assertTrue(shadowOf(save).getMessage().toString().startsWith("1002 Open\n500 E Cesar Chavez St\nUnit 12"));
		// Yes keeps 1002, the only row in a list that started empty.
		click(save, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1002"), rows(a));

		// "No" drops the work order just loaded
		click(load(a, "1001"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("1002"), rows(a));
		// No removes the stored row as well, not only the list entry.
		assertEquals(0, count(WorkOrderProvider.contentUri, "workOrderNumber=?", "1001"));

		// Menu item 7 asks in a fragment dialog before deleting anything.
		shadowOf(a).clickMenuItem(7);
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = fragmentDialog(a);
		assertEquals("Delete All Work Orders?", shadowOf(confirm).getTitle().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		// The list empties asynchronously, so the test polls; the deleted orders' services are
		// removed too.
		waitFor("list emptied", () -> a.workOrderList.getCount() == 0);
		assertEquals(0, count(WorkOrderProvider.contentUri, null));
		assertEquals(0, count(ServiceProvider.contentUri, "workOrderId=?", "WO-1002"));
	}

	/** J8: deep links /load and /create, and work orders from a scanned code, show in the list. */
	@Test
	public void deepLinksAndScannedCodesAddWorkOrders() throws Exception {
		TestSession.login();
		TestSession.goOnline();
		// The load link carries the number as a bare query string, and the package manager must
		// resolve it to WorkOrderActivity.
		Intent load = link("lanralor://workorder/load?2001");
		assertEquals(WorkOrderActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(load, 0).activityInfo.name);
		// Opened with that link, the screen loads 2001 and asks to save it; the row is already
		// listed while the question is open.
		WorkOrderActivity a = open(load);
		waitIdle(a);
		assertNotNull(showing("Save This Work Order?"));
		assertEquals(Arrays.asList("2001"), rows(a));

		// The create link builds an Ad Hoc order from URL-decoded id, service and address1
		// parameters, and this second screen shows it above 2001 with no wait.
		WorkOrderActivity b = open(link("lanralor://workorder/create?id=AH-7&service=Gutter%20Cleaning&address1=9%20Elm%20St"));
		assertEquals(Arrays.asList("AH-7", "2001"), rows(b));
		View row = b.workOrderList.getAdapter().getView(0, null, b.workOrderList);
		assertEquals("Ad Hoc", text(row, R.id.workOrderStatusText));
		assertTrue(text(row, R.id.addressText).startsWith("9 Elm St"));
		assertEquals(1, count(ServiceProvider.contentUri, "workOrderId=? AND serviceName=?", "AH-7", "Gutter Cleaning"));

		// the scanner app returns its result to the list screen
		Intent scanned = new Intent().putExtra("SCAN_RESULT", "workOrderId=SC-5\nservice=Roof Check\naddress1=12 Oak Ave")
				.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		// Newline-separated key=value lines in SCAN_RESULT work like the create link's parameters,
		// yielding SC-5 with a Roof Check service.
		b.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned);
		assertEquals(Arrays.asList("SC-5", "AH-7", "2001"), rows(b));

		// a code of plain numbers loads those work orders from the server
		b.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "1001 1002").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		// These numbers are fetched from the server, so the test waits before reading; 1001 and
		// 1002 then join the list.
		waitIdle(b);
		assertEquals(Arrays.asList("SC-5", "AH-7", "1001", "1002", "2001"), rows(b));
	}

	/** J9: after a refresh, templates and survey data come down and each new address is geocoded in turn. */
	@Test
	public void refreshLoadsTemplatesAndSurveyDataAndGeocodes() throws Exception {
		// Geocoder keys are address1, then address2 when present, then "City, ST zip", each on its
		// own line, as the Cesar Chavez key with Unit 12 shows.
		Address lamar = new Address(Locale.US);
		lamar.setLatitude(30.25);
		lamar.setLongitude(-97.77);
		DeviceGeocoder.KNOWN.put("2300 S Lamar Blvd\nAustin, TX 78704", lamar);
		Address chavez = new Address(Locale.US);
		chavez.setLatitude(30.26);
		chavez.setLongitude(-97.74);
		DeviceGeocoder.KNOWN.put("500 E Cesar Chavez St\nUnit 12\nAustin, TX 78701", chavez);
		TestSession.login();
		TestSession.goOnline();

		WorkOrderActivity a = open(new Intent());
		// Both numbers go in one Load, separated by a space.
		load(a, "1002 2001");
		// TPL-200 and WO-2001's answers come down after the load and are polled separately.
		waitFor("template", () -> count(SurveyProvider.contentUri, "surveyTemplateId=?", "TPL-200") == 1);
		waitFor("answers", () -> count(AnswersProvider.contentUri, "parentId=? AND surveyTemplateId=?", "WO-2001", "TPL-200") == 1);
		// Coordinates are stored as strings of the geocoder's doubles: 30.26 and -97.74 for
		// WO-1002, 30.25 and -97.77 for WO-2001.
		waitFor("both geocoded", () -> count(WorkOrderProvider.contentUri, "workOrderId=? AND gpsLatitude=? AND gpsLongitude=?",
				"WO-1002", "30.26", "-97.74") == 1 && count(WorkOrderProvider.contentUri,
				"workOrderId=? AND gpsLatitude=? AND gpsLongitude=?", "WO-2001", "30.25", "-97.77") == 1);
		// The last waitIdle keeps the test from ending while survey progress is still shown.
		waitIdle(a);
	}

	/** The search filter: number, address, city, zip, services and client code; own orders only. */
	@Test
	public void searchMatchesTheUsersOrdersOnly() throws Exception {
		TestSession.login();
		// Rows go straight into the provider; W-3 belongs to another user and must never show,
		// even where it matches.
		insert("W-1", "5001", "12 O'Hare Rd", "Dallas", "75201", "POOL SERVICE", "ZED", TestSession.USER);
		insert("W-2", "5002", "7 Main St", "Austin", "78701", "ROOF", "ACME", TestSession.USER);
		insert("W-3", "5003", "7 Main St", "Austin", "78701", "ROOF", "ACME", "tech2@example.com");
		WorkOrderActivity a = open(new Intent());
		// Only the two owned orders are listed, 5002 above 5001.
		assertEquals(Arrays.asList("5002", "5001"), rows(a));

		// Spaces around the text are ignored, the apostrophe is matched as typed, and case does
		// not matter, as "main" also shows.
		assertEquals(Arrays.asList("5001"), search(a, " o'hare "));
		assertEquals(Arrays.asList("5002"), search(a, "main"));
		assertEquals(Arrays.asList("5001"), search(a, "pool"));
		// A partial zip matches: "7870" finds 78701.
		assertEquals(Arrays.asList("5002"), search(a, "7870"));
		assertEquals(Arrays.asList("5001"), search(a, "zed"));
		assertEquals(Arrays.asList("5001"), search(a, "dallas"));
		// The number itself matches, and an empty search brings back both owned rows.
		assertEquals(Arrays.asList("5002"), search(a, "5002"));
		assertEquals(Arrays.asList("5002", "5001"), search(a, ""));
	}

	/**
	 * Every row gets state TX; owner fills owningUser, which decides whose list the row appears
	 * in.
	 */
	private void insert(String id, String number, String address, String city, String zip, String services,
			String client, String owner) {
		ContentValues cv = new ContentValues();
		cv.put("workOrderId", id);
		cv.put("workOrderNumber", number);
		cv.put("address1", address);
		cv.put("city", city);
		cv.put("state", "TX");
		cv.put("zip", zip);
		cv.put("serviceSearch", services);
		cv.put("clientCode", client);
		cv.put("owningUser", owner);
		resolver.insert(WorkOrderProvider.contentUri, cv);
	}
}
