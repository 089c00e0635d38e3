/*
 * Checks how GetWorkOrdersTask merges the work orders a server returns into rows already stored in
 * the work-order and service providers. Each test seeds rows through the content resolver with
 * order and service. It then runs the task through refresh, which blocks until the listener's
 * completion counter moves, and reads columns back with column, sorted, so expected lists compare
 * with plain equality. The second test serves its own response from an HTTP server on a free local
 * port, and points the web_api_base_url preference at it before refreshing.
 */
package com.lanralor.customer.api;

import static com.lanralor.customer.TestSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lanralor.customer.TestSession;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The merge GetWorkOrdersTask makes of the server's work orders and the stored ones. */
@RunWith(RobolectricTestRunner.class)
public class GetWorkOrdersTaskTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Counts onSyncComplete calls and is never reset; refresh waits for it to pass the value it
	 * had before that task started, so one test can run several refreshes in a row.
	 */
	private int finished;
	/**
	 * Only completion matters to these tests, so the progress and survey callbacks do nothing.
	 */
	private final RefreshListener listener = new RefreshListener() {
		@Override
		public void onSyncComplete() {
			finished++;
		}

		@Override
		public void onProgressUpdate(Integer value, Integer max) {
		}

		@Override
		public void onSurveyTemplatesLoaded(String error) {
		}

		@Override
		public void onSurveyAnswersLoaded(String error) {
		}
	};

	private void refresh(UserInfo user, List<String> ids, List<String> numbers) throws Exception {
		// The snapshot is taken before execute so a completion that comes quickly is still seen:
		// with finished at 2 here, the wait ends once it reaches 3.
		int before = finished;
		new GetWorkOrdersTask(RuntimeEnvironment.getApplication(), listener, user, ids, numbers).execute();
		waitFor("refresh", () -> finished > before);
	}

	/**
	 * Sorts by the queried column itself, so the list does not depend on insert order and can be
	 * compared with a fixed sorted list; the cursor is closed once read.
	 */
	private List<String> column(Uri uri, String column, String where, String... args) {
		List<String> values = new ArrayList<>();
		Cursor c = resolver.query(uri, new String[] { column }, where, args, column);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	/**
	 * Seeds a work order owned by TestSession.USER; unpublished and the two GPS strings are the
	 * fields the first test expects a refresh to keep.
	 */
	private void order(String id, String number, String status, int unpublished, String lat, String lng) {
		ContentValues cv = new ContentValues();
		cv.put("workOrderId", id);
		cv.put("workOrderNumber", number);
		cv.put("status", status);
		cv.put("unpublished", unpublished);
		cv.put("gpsLatitude", lat);
		cv.put("gpsLongitude", lng);
		cv.put("owningUser", TestSession.USER);
		resolver.insert(WorkOrderProvider.contentUri, cv);
	}

	/**
	 * The service is tied to its work order through workOrderId, which is also written as its
	 * workOrderNumber.
	 */
	private void service(String orderId, String serviceId, String status) {
		ContentValues cv = new ContentValues();
		cv.put("workOrderId", orderId);
		cv.put("workOrderNumber", orderId);
		cv.put("serviceId", serviceId);
		cv.put("serviceName", "Service");
		cv.put("status", status);
		resolver.insert(ServiceProvider.contentUri, cv);
	}

	@Test
	public void refreshKeepsLocalFieldsAndAdHocRowsAndDropsStaleOnes() throws Exception {
		UserInfo user = TestSession.login();
		// WO-1001 is one the server also returns, WO-OLD (with service S-OLD) one it does not, and
		// AH-1 an Ad Hoc row with its own service; before lists the three ids in sorted order.
		order("WO-1001", "1001", "Open", 2, "30.1", "-97.1");
		order("WO-OLD", "999", "Open", 0, null, null);
		order("AH-1", "AH-1", "Ad Hoc", 0, null, null);
		service("WO-OLD", "S-OLD", "Open");
		service("AH-1", "AH-1", "Ad Hoc");
		List<String> before = Arrays.asList("AH-1", "WO-1001", "WO-OLD");

		// a refused request leaves the stored work orders alone
		user.password = "wrong";
		refresh(user, null, null);
		assertEquals(before, column(WorkOrderProvider.contentUri, "workOrderId", null));
		// Restored so the following refresh is accepted.
		user.password = "fieldpass1";

		// After an accepted refresh, WO-OLD and S-OLD are gone, AH-1 and its service stay, and
		// WO-1002 and WO-2001 arrive with their services, as the two lists below expect.
		refresh(user, null, null);
		List<String> orders = Arrays.asList("AH-1", "WO-1001", "WO-1002", "WO-2001");
		List<String> services = Arrays.asList("AH-1", "S-1001-1", "S-1001-2", "S-1002-1", "S-1002-2", "S-2001-1");
		assertEquals(orders, column(WorkOrderProvider.contentUri, "workOrderId", null));
		assertEquals(services, column(ServiceProvider.contentUri, "serviceId", null));
		// WO-1001 existed before the refresh: its unpublished 2 and its coordinates survive,
		// clientCode and serviceSearch come from the server, and owningUser stays the logged-in
		// user. The expected serviceSearch is the service names upper-cased and joined by a comma
		// and a space.
		Cursor c = resolver.query(WorkOrderProvider.contentUri,
				new String[] { "unpublished", "gpsLatitude", "gpsLongitude", "clientCode", "serviceSearch", "owningUser" },
				"workOrderId=?", new String[] { "WO-1001" }, null);
		c.moveToFirst();
		assertEquals(Arrays.asList("2", "30.1", "-97.1", "ACME", "EXTERIOR PHOTOS, PROPERTY CHECK", TestSession.USER),
				Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
		c.close();

		// loading one number, or one work item id, replaces that work order and keeps the others
		refresh(user, null, Arrays.asList("1002"));
		// The lists are unchanged, so the named work order was replaced, not added a second time,
		// and nothing outside it was dropped.
		assertEquals(orders, column(WorkOrderProvider.contentUri, "workOrderId", null));
		assertEquals(services, column(ServiceProvider.contentUri, "serviceId", null));
		// The same check, naming the work order by its id instead of its number.
		refresh(user, Arrays.asList("WO-1002"), null);
		assertEquals(orders, column(WorkOrderProvider.contentUri, "workOrderId", null));
		assertEquals(services, column(ServiceProvider.contentUri, "serviceId", null));
	}

	/** A server's service without a name is stored with an empty one, beside the named ones. */
	@Test
	public void serviceWithoutNameIsStored() throws Exception {
		UserInfo user = TestSession.login();
		// Port 0 lets the system choose a free port; the base URL below is built from the port
		// actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", exchange -> {
			// The request body is read fully before the answer is sent.
			exchange.getRequestBody().readAllBytes();
			// The body is newline-separated JSON: a header line with count and errors, then one
			// work order whose first service has no serviceName.
			byte[] body = ("{\"count\":1,\"errors\":[]}\n{\"workOrderId\":\"WO-9\",\"workOrderNumber\":\"9\",\"services\":"
					+ "[{\"serviceId\":\"S-9-1\"},{\"serviceId\":\"S-9-2\",\"serviceName\":\"Roof\"}]}\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// commit writes synchronously, so the task created by refresh reads this server's URL.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("web_api_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/").commit();
			refresh(user, null, null);
		} finally {
			// In finally, so the server stops even if the refresh throws.
			server.stop(0);
		}
		// The nameless service is kept with an empty name, and only the named one adds to
		// serviceSearch, giving ROOF alone.
		assertEquals(Arrays.asList("", "Roof"), column(ServiceProvider.contentUri, "serviceName", null));
		assertEquals(Arrays.asList("ROOF"), column(WorkOrderProvider.contentUri, "serviceSearch", null));
	}
}
