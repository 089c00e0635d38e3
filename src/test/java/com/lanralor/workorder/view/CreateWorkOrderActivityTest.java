/*
 * Runs CreateWorkOrderActivity end to end under Robolectric. Screens are reached the way the app
 * opens them (list menu, details menu or LanralorController), driven by setting text and clicking
 * views, and judged by the rows written to WorkOrderProvider and ServiceProvider. The framework
 * Geocoder reaches a proxy registered in place of the location system service; the proxy forwards
 * other calls to the saved host service, records each geocode request and answers from the answers
 * list. setUp logs a user in against TestServer, tearDown restores the host service, and waitUntil
 * drains the main looper until background work shows its result.
 */
package com.lanralor.workorder.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.location.provider.ReverseGeocodeRequest;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralor.TestServer;
import com.lanralor.customer.api.ValidateTask;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.mobile.view.WorkOrderMapActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J10: create and edit a work order. Geocoding answers come from the device's geocoding service
 * (the location service's forwardGeocode/reverseGeocode), which this test stands in for; the
 * framework's own Geocoder talks to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreateWorkOrderActivityTest.FrameworkGeocoder.class)
public class CreateWorkOrderActivityTest
{
	/** Lets the framework's Geocoder ask the device's service (Robolectric's own answers reverse lookups itself). */
	@Implements(Geocoder.class)
	public static class FrameworkGeocoder
	{
	}

	/**
	 * The login name, also expected as owningUser of every saved work order.
	 */
	private static final String USER = "tech1@example.com";
	/**
	 * Addresses the proxy returns for any lookup, in list order and cut to the request's
	 * maxResults. The list is copy-on-write so a lookup can read it while the test adds to or
	 * clears it.
	 */
	private final List<Address> answers = new CopyOnWriteArrayList<>();
	/**
	 * Every Forward or ReverseGeocodeRequest received, in arrival order; tests read index 0 as the
	 * first lookup a screen made.
	 */
	private final List<Object> requests = new CopyOnWriteArrayList<>();
	/**
	 * The location binder registered before setUp; the proxy forwards non-geocode calls to it and
	 * tearDown puts it back.
	 */
	private ILocationManager hostService;
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Clears CertifiedLocationManager's cached instance so the next use builds a new one
		// instead of reusing one from an earlier test.
		ReflectionHelpers.setStaticField(CertifiedLocationManager.class, "instance", null);
		// Captured before the proxy replaces it, since the proxy and tearDown both need the
		// original.
		hostService = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
				(ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
						new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
							// Only methods whose names end in "Geocode" are intercepted; every
							// other call goes to hostService with the same arguments.
							if (!method.getName().endsWith("Geocode")) {
								return method.invoke(hostService, args);
							}
							// args[0] is the request and args[1] the callback. With two addresses
							// queued, a maxResults of 5 returns both and a maxResults of 1 returns
							// only the first. The callback runs before the call returns null.
							requests.add(args[0]);
							int max = args[0] instanceof ForwardGeocodeRequest
									? ((ForwardGeocodeRequest) args[0]).getMaxResults()
									: ((ReverseGeocodeRequest) args[0]).getMaxResults();
							((IGeocodeCallback) args[1]).onResults(
									new ArrayList<>(answers.subList(0, Math.min(max, answers.size()))));
							return null;
						}));
		// The server must be running before ValidateTask logs in against it.
		TestServer.start();
		// A one-element array so the callback lambda can hand the UserInfo back.
		UserInfo[] user = {null};
		new ValidateTask(app, (u, e) -> user[0] = u).execute(new String[] {USER, "fieldpass1"});
		// Each test needs an authenticated user before any screen opens.
		waitUntil(() -> user[0] != null && user[0].authenticated);
	}

	@After
	public void tearDown()
	{
		// Without this, the proxy would stay registered for later tests.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, hostService);
	}

	@Test
	public void createFromListAddItem() throws Exception
	{
		ActivityController<WorkOrderActivity> list = Robolectric.buildActivity(WorkOrderActivity.class).setup();
		// Menu item 3 on the list screen starts the create screen; next picks up that intent.
		shadowOf(list.get()).clickMenuItem(3);
		// The list is paused and stopped as the new screen takes over, so restart and resume below
		// bring it back.
		list.pause().stop();
		CreateWorkOrderActivity screen = next(CreateWorkOrderActivity.class);
		assertEquals("New Work Order", screen.getSupportActionBar().getTitle());

		click(screen, ResourceIds.autoGenerateBtn);
		String id = text(screen, ResourceIds.workOrderIDTxt);
		// Auto-generate writes four digits, a dash and six digits.
		assertTrue(id, id.matches("\\d{4}-\\d{6}"));

		type(screen, ResourceIds.addrStreet, "Main St");
		type(screen, ResourceIds.addrCity, "Springfield");
		answers.add(address("12 Main St", "Springfield", "Illinois", "62701", 39.80, -89.64));
		click(screen, ResourceIds.woFindAddressBtn);
		waitUntil(() -> text(screen, ResourceIds.addrZip).equals("62701"));
		// The forward query is built from the address fields; the empty state and zip leave only
		// separators after the city.
		assertEquals("Main St Springfield,  ", ((ForwardGeocodeRequest) requests.get(0)).getLocationName());
		// The answer's first line is split into house number 12 and street, and "Illinois" is
		// shortened to IL.
		assertEquals(Arrays.asList("12", "Main St", "Springfield", "IL"), Arrays.asList(text(screen, ResourceIds.addrNum),
				text(screen, ResourceIds.addrStreet), text(screen, ResourceIds.addrCity), text(screen, ResourceIds.addrState)));

		click(screen, ResourceIds.btnAddrUp);
		click(screen, ResourceIds.btnAddrUp);
		click(screen, ResourceIds.btnAddrDown);
		// Up, up, down steps the number 12 to 13, 14, then back to 13.
		assertEquals("13", text(screen, ResourceIds.addrNum));

		type(screen, ResourceIds.serviceNameTxt, "Roof");
		click(screen, ResourceIds.addServiceBtn);
		type(screen, ResourceIds.serviceNameTxt, "Gutter");
		click(screen, ResourceIds.addServiceBtn);
		ViewGroup services = (ViewGroup) screen.findViewById(ResourceIds.servicesLayout);
		// Clicking a service's entry removes it, so Gutter is gone before the save.
		child(services, "Gutter").performClick();
		// Typed but never added; the save still takes it, as the stored services show.
		type(screen, ResourceIds.serviceNameTxt, "Lawn Care");
		click(screen, ResourceIds.saveWOBtn);
		// Only a successful save finishes the screen.
		assertTrue(screen.isFinishing());

		Cursor c = app.getContentResolver().query(WorkOrderProvider.contentUri, null, "workOrderNumber=?",
				new String[] {id}, null);
		assertTrue(c.moveToFirst());
		assertEquals("Ad Hoc", c.getString(c.getColumnIndex("status")));
		assertEquals(USER, c.getString(c.getColumnIndex("owningUser")));
		// address1 joins the stepped number 13 with the street.
		assertEquals("13 Main St", c.getString(c.getColumnIndex("address1")));
		// The longitude comes from the geocode answer.
		assertEquals(-89.64, c.getDouble(c.getColumnIndex("gpsLongitude")), 1e-9);
		// serviceSearch holds the upper-cased names joined by ", " in the order they were added.
		assertEquals("ROOF, LAWN CARE", c.getString(c.getColumnIndex("serviceSearch")));
		c.close();
		assertEquals(Arrays.asList("Roof", "Lawn Care"), serviceNames(id));
		// Only the Find lookup happened; saving with known coordinates made no second request.
		assertEquals(1, requests.size());

		list.restart().resume();
		ShadowLooper.idleMainLooper();
		// The list's cursor must now include the new order's number.
		Cursor rows = ((CursorAdapter) ((ListView) list.get().findViewById(ResourceIds.workOrderList)).getAdapter()).getCursor();
		List<String> shown = new ArrayList<>();
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			shown.add(rows.getString(rows.getColumnIndex("workOrderNumber")));
		}
		assertTrue(shown.toString(), shown.contains(id));
	}

	@Test
	public void editFromDetailsEditItem() throws Exception
	{
		// No address2 and no coordinates are stored, so saving the edit has to geocode.
		ContentValues wo = workOrder("AH-7", "");
		wo.put("status", "Ad Hoc");
		wo.put("dueDate", 0);
		app.getContentResolver().insert(WorkOrderProvider.contentUri, wo);
		addService("AH-7", "Roof");
		addService("AH-7", "Lawn");
		// AH-8's Pool still shows in AH-7's picker below, so the picker draws names from every
		// stored service, sorted.
		addService("AH-8", "Pool");

		Intent details = new Intent(app, WorkOrderDetailsActivity.class).putExtra("WO_NUMBER", "AH-7")
				.putExtra("WO_CERT_RANGE", 91.44f);
		// Menu item 3 on the details screen opens the same create screen in edit mode.
		shadowOf(Robolectric.buildActivity(WorkOrderDetailsActivity.class, details).setup().get()).clickMenuItem(3);
		CreateWorkOrderActivity screen = next(CreateWorkOrderActivity.class);
		assertEquals("Edit Work Order", screen.getSupportActionBar().getTitle());
		assertEquals("AH-7", text(screen, ResourceIds.workOrderIDTxt));
		// In edit mode the id and address are locked and Find is hidden, so the address cannot
		// change.
		assertFalse(screen.findViewById(ResourceIds.workOrderIDTxt).isEnabled());
		assertFalse(screen.findViewById(ResourceIds.addrStreet).isEnabled());
		assertEquals(View.GONE, screen.findViewById(ResourceIds.woFindAddressBtn).getVisibility());
		ViewGroup services = (ViewGroup) screen.findViewById(ResourceIds.servicesLayout);
		assertEquals(2, services.getChildCount());

		child(services, "Lawn").performClick();
		click(screen, ResourceIds.svcListBtn);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Lawn", "Pool", "Roof"), Arrays.asList(shadowOf(picker).getItems()));
		// Item 1 of the sorted list is Pool.
		shadowOf(picker).clickOnItem(1);
		// Queued before the save so the lookup that saving starts for the stored address finds it;
		// the latitude lands after the screen finishes, hence the wait.
		answers.add(address("12 Main St", "Springfield", "Illinois", "62701", 39.80, -89.64));
		click(screen, ResourceIds.saveWOBtn);
		assertTrue(screen.isFinishing());

		// Roof keeps its row, Lawn is deleted and Pool is appended.
		assertEquals(Arrays.asList("Roof", "Pool"), serviceNames("AH-7"));
		waitUntil(() -> "39.8".equals(column("AH-7", "gpsLatitude")));
		// Still one row, so the edit updated the order rather than inserting a copy.
		assertEquals("1", count("AH-7"));
		assertEquals("ROOF, POOL", column("AH-7", "serviceSearch"));
		assertEquals("Ad Hoc", column("AH-7", "status"));
	}

	/** Editing keeps the stored address2, and a service removed then added again keeps its row. */
	@Test
	public void editKeepsAddress2AndAServiceAddedAgain() throws Exception
	{
		app.getContentResolver().insert(WorkOrderProvider.contentUri, workOrder("AH-9", "Unit 4"));
		addService("AH-9", "Roof");
		addService("AH-9", "Lawn");

		CreateWorkOrderActivity screen = open("AH-9");
		assertEquals("Unit 4", text(screen, ResourceIds.addr2));
		// Roof is removed and then added again.
		child((ViewGroup) screen.findViewById(ResourceIds.servicesLayout), "Roof").performClick();
		type(screen, ResourceIds.serviceNameTxt, "Roof");
		click(screen, ResourceIds.addServiceBtn);
		click(screen, ResourceIds.saveWOBtn);
		assertTrue(screen.isFinishing());
		// Roof still comes before Lawn in _id order, so its original row was kept instead of a new
		// one being inserted after Lawn.
		assertEquals(Arrays.asList("Roof", "Lawn"), serviceNames("AH-9"));
		assertEquals("Unit 4", column("AH-9", "address2"));
	}

	/** With the services provider unavailable, the service picker opens empty. */
	@Test
	public void servicePickerWithoutServicesProvider() throws Exception
	{
		CreateWorkOrderActivity screen = open(null);
		// Registering null for the services authority after the screen opened makes that provider
		// unavailable when the picker loads.
		ShadowContentResolver.registerProviderInternal(app.getPackageName() + ".customer.provider.services", null);
		click(screen, ResourceIds.svcListBtn);
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void findAddressWithSeveralOrNoMatches() throws Exception
	{
		CreateWorkOrderActivity screen = open(null);
		type(screen, ResourceIds.addrStreet, "Main St");
		answers.add(address("12 Main St", "Springfield", "Illinois", "62701", 39.80, -89.64));
		// Two matches make the screen ask which one to use.
		answers.add(address("12 Main St", "Springfield", "Massachusetts", "01103", 42.10, -72.59));
		click(screen, ResourceIds.woFindAddressBtn);
		waitUntil(() -> dialog(screen) != null);
		AlertDialog choices = dialog(screen);
		// Each item is the address's two lines joined by a newline.
		assertEquals(Arrays.asList("12 Main St\nSpringfield, 62701", "12 Main St\nSpringfield, 01103"),
				Arrays.asList(shadowOf(choices).getItems()));
		ForwardGeocodeRequest request = (ForwardGeocodeRequest) requests.get(0);
		// The request asks for up to 5 results and carries a bounding box, checked here by its
		// east edge.
		assertEquals(5, request.getMaxResults());
		assertEquals(-66.95, request.getUpperRightLongitude(), 1e-9);
		shadowOf(choices).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		// The second choice fills the fields, with Massachusetts shortened to MA.
		assertEquals(Arrays.asList("12", "Main St", "MA", "01103"), Arrays.asList(text(screen, ResourceIds.addrNum),
				text(screen, ResourceIds.addrStreet), text(screen, ResourceIds.addrState), text(screen, ResourceIds.addrZip)));

		answers.clear();
		click(screen, ResourceIds.woFindAddressBtn);
		// With nothing queued, the lookup ends in a failure dialog instead of changing the fields.
		waitUntil(() -> dialog(screen) != null && "Address Lookup Failed".equals(title(screen)));
	}

	@Test
	public void reverseLookupFromCurrentFix() throws Exception
	{
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on but has no fix yet, so Find reports an unknown location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CreateWorkOrderActivity screen = open(null);
		click(screen, ResourceIds.woFindAddressBtn);
		waitUntil(() -> dialog(screen) != null && "Unknown Location".equals(title(screen)));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.80);
		fix.setLongitude(-89.64);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix is stamped with the current wall-clock time and the current elapsed time.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// Once a fix exists, the dialog's positive button opens the map at that fix.
		dialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(WorkOrderMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(-89.64, map.getDoubleExtra("WO_GPS_LNG", 0), 1e-9);

		answers.add(address("12 Main St", "Springfield", "Illinois", "62701", 39.80, -89.64));
		click(screen, ResourceIds.woFindAddressBtn);
		waitUntil(() -> text(screen, ResourceIds.addrZip).equals("62701"));
		// With a fix present, Find does a reverse lookup of the fix's position instead of a
		// forward lookup of the fields.
		assertEquals(39.80, ((ReverseGeocodeRequest) requests.get(0)).getLatitude(), 1e-9);
		assertEquals("IL", text(screen, ResourceIds.addrState));
		assertTrue(text(screen, ResourceIds.workOrderIDTxt).matches("\\d{4}-\\d{6}"));
	}

	@Test
	public void saveRefusesEmptyIdNoServicesMissingFieldsAndInvalidCharacters() throws Exception
	{
		CreateWorkOrderActivity screen = open(null);
		click(screen, ResourceIds.saveWOBtn);
		assertFalse(screen.isFinishing());
		// An empty form is refused with a toast.
		assertEquals("Please complete all fields and add at least one Service.", ShadowToast.getTextOfLatestToast());

		fill(screen, "Job 7/B");
		// With the service field cleared there is no service, so the save is refused.
		type(screen, ResourceIds.serviceNameTxt, "");
		click(screen, ResourceIds.saveWOBtn);
		assertFalse(screen.isFinishing());
		// Even a refused save rewrites the space and slash in the id as underscores.
		assertEquals("Job_7_B", text(screen, ResourceIds.workOrderIDTxt));

		type(screen, ResourceIds.serviceNameTxt, "Roof");
		click(screen, ResourceIds.addServiceBtn);
		// Blanking one address field is enough to refuse the save.
		type(screen, ResourceIds.addrZip, "");
		click(screen, ResourceIds.saveWOBtn);
		assertFalse(screen.isFinishing());

		type(screen, ResourceIds.addrZip, "62701");
		type(screen, ResourceIds.addrCity, "Spring/field");
		click(screen, ResourceIds.saveWOBtn);
		assertFalse(screen.isFinishing());
		// The slash in the city is replaced as well, and the save stops with an "Invalid
		// Characters" dialog.
		assertEquals("Spring_field", text(screen, ResourceIds.addrCity));
		waitUntil(() -> dialog(screen) != null && "Invalid Characters".equals(title(screen)));
		// None of the refused attempts stored a row.
		assertEquals("0", count("Job_7_B"));
	}

	@Test
	public void idsAreCutToThirtyCharactersAndNotSavedTwice() throws Exception
	{
		String id = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		// The id is 36 characters, and only its first 30 are stored.
		String cut = id.substring(0, 30);
		// Queued for the lookup that saving the first order starts.
		answers.add(address("12 Main St", "Springfield", "Illinois", "62701", 39.80, -89.64));
		CreateWorkOrderActivity first = open(null);
		fill(first, id);
		click(first, ResourceIds.saveWOBtn);
		assertTrue(first.isFinishing());
		assertEquals(Arrays.asList("Roof"), serviceNames(cut));
		waitUntil(() -> "39.8".equals(column(cut, "gpsLatitude")));

		CreateWorkOrderActivity second = open(null);
		fill(second, id);
		click(second, ResourceIds.saveWOBtn);
		// The same long id cuts to the same stored number, so the second save is refused and only
		// one row remains.
		assertFalse(second.isFinishing());
		assertEquals("1", count(cut));
	}

	/**
	 * null opens a new work order; a number opens that order for editing.
	 */
	private CreateWorkOrderActivity open(String number)
	{
		assertTrue(new LanralorController(app).openCreateWorkOrder(number));
		return next(CreateWorkOrderActivity.class);
	}

	/**
	 * Fills every required field and leaves "Roof" in the service field, which a save adds.
	 */
	private static void fill(CreateWorkOrderActivity screen, String id)
	{
		type(screen, ResourceIds.workOrderIDTxt, id);
		type(screen, ResourceIds.addrStreet, "12 Main St");
		type(screen, ResourceIds.addrCity, "Springfield");
		type(screen, ResourceIds.addrState, "IL");
		type(screen, ResourceIds.addrZip, "62701");
		type(screen, ResourceIds.serviceNameTxt, "Roof");
	}

	/**
	 * Returns the dialog under the "dialog" tag, or null while none is shown, so waitUntil can
	 * poll for it.
	 */
	private static AlertDialog dialog(CreateWorkOrderActivity screen)
	{
		Fragment f = screen.getSupportFragmentManager().findFragmentByTag("dialog");
		return f instanceof MessageDialogFragment ? (AlertDialog) ((DialogFragment) f).getDialog() : null;
	}

	private static String title(CreateWorkOrderActivity screen)
	{
		CharSequence t = shadowOf(dialog(screen)).getTitle();
		return t == null ? null : t.toString();
	}

	/**
	 * Finds a child by its text; every child is taken to be a TextView.
	 */
	private static View child(ViewGroup group, String text)
	{
		for (int i = 0; i < group.getChildCount(); i++) {
			if (((TextView) group.getChildAt(i)).getText().toString().equals(text)) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("no " + text);
	}

	/**
	 * Returns the row count as text so it compares the same way as column values.
	 */
	private String count(String number)
	{
		Cursor c = app.getContentResolver().query(WorkOrderProvider.contentUri, null, "workOrderNumber=?",
				new String[] {number}, null);
		String n = Integer.toString(c.getCount());
		c.close();
		return n;
	}

	/**
	 * Returns the first row's value as text, for example "39.8" for the latitude, or null when no
	 * row matches.
	 */
	private String column(String number, String name)
	{
		Cursor c = app.getContentResolver().query(WorkOrderProvider.contentUri, new String[] {name},
				"workOrderNumber=?", new String[] {number}, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** A stored work order of the test user at 12 Main St, Springfield, IL 62701. */
	private static ContentValues workOrder(String id, String address2)
	{
		ContentValues wo = new ContentValues();
		wo.put("workOrderId", id);
		wo.put("workOrderNumber", id);
		wo.put("address1", "12 Main St");
		wo.put("address2", address2);
		wo.put("city", "Springfield");
		wo.put("state", "IL");
		wo.put("zip", "62701");
		wo.put("owningUser", USER);
		return wo;
	}

	/**
	 * The number doubles as workOrderId, and serviceName is what the tests read back.
	 */
	private void addService(String number, String name)
	{
		ContentValues sv = new ContentValues();
		sv.put("workOrderId", number);
		sv.put("workOrderNumber", number);
		sv.put("serviceId", name);
		sv.put("serviceName", name);
		sv.put("status", "Ad Hoc");
		app.getContentResolver().insert(ServiceProvider.contentUri, sv);
	}

	private List<String> serviceNames(String number)
	{
		// _id order is insertion order, so a service that was removed and re-added would sort
		// last.
		Cursor c = app.getContentResolver().query(ServiceProvider.contentUri, new String[] {"serviceName"},
				"workOrderNumber=?", new String[] {number}, "_id");
		List<String> names = new ArrayList<>();
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private static Address address(String line, String city, String state, String zip, double lat, double lng)
	{
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		// The second line, city and zip, is what the choice dialog shows under the street line.
		a.setAddressLine(1, city + ", " + zip);
		a.setLocality(city);
		a.setAdminArea(state);
		a.setPostalCode(zip);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	private <T extends android.app.Activity> T next(Class<T> type)
	{
		// Takes the intent the last action started, checks its target, and builds the activity
		// from it through setup.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(android.app.Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(android.app.Activity a, int id, String value)
	{
		((TextView) a.findViewById(id)).setText(value);
	}

	private static void click(android.app.Activity a, int id)
	{
		// A click counts only if a listener handled it, and idling afterwards runs any work it
		// posted.
		assertTrue(a.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 10 ms for up to 20 seconds, idling the main looper each round so results
		// posted from background threads are delivered.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}
}
