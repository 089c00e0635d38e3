/*
 * Drives the debug screen end to end. The test logs in with the debug preference on, opens the
 * screen through login menu item 3, and presses each generator button. It checks each button's
 * progress dialog and the rows each generator writes to the uploads, work-order and service
 * providers. Finally it confirms that the work-order list and the upload list show the generated
 * rows, and that going online sends some of the generated uploads.
 */
package com.lanralor.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanralor.TestServer;
import com.lanralor.customer.TestSession;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.LoginJobsTest;
import com.lanralor.mobile.R;
import com.lanralor.mobile.SupportActivityTest;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.resources.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The debug screen, opened from the login menu when the debug setting is on. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest
{
	/**
	 * Assigned by the test before generate() is called.
	 */
	private DebugActivity debug;

	/** Fills the fields, clicks the button, checks its progress dialog and waits until it is done. */
	private void generate(int button, String message, int[] fields, String... counts) throws Exception
	{
		// Fields and counts pair up by index, so counts must hold at least as many values as
		// fields.
		for (int i = 0; i < fields.length; i++) {
			((EditText) debug.findViewById(fields[i])).setText(counts[i]);
		}
		Button b = (Button) debug.findViewById(button);
		b.performClick();
		// The button stays disabled while its task runs, and its re-enabling marks the end of the
		// work.
		assertFalse(b.isEnabled());
		assertEquals(message, shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		SupportActivityTest.waitFor(b::isEnabled);
	}

	private static int count(Uri uri, String selection, String... args)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void generatorsFillTheListsWithProgress() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The debug preference is what makes the debug entry appear in the login menu.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug", true)
				.putString("device_nickname", "Van 7").commit();
		TestServer.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginJobsTest.logIn(login, TestSession.USER, "fieldpass1");
		LoginJobsTest.waitForWorkOrderList(login);
		// Menu item 3 is expected to start DebugActivity; the started intent is checked, then used
		// to build the screen.
		assertTrue(SupportActivityTest.clickMenu(login, 3));
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
		debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();

		generate(ResourceIds.dbgGenUploads, "Creating debug uploads",
				new int[] {ResourceIds.dbgUploadErrors, ResourceIds.dbgUploadPending, ResourceIds.dbgUploadComplete},
				"2", "3", "1");
		// 2 error, 3 pending and 1 complete rows make the six rows keyed DebugWO.
		assertEquals(6, count(UploadsProvider.contentUri, "key2=?", "DebugWO"));
		// The "error" rows are stored as PENDING_UPLOAD with six failures and a message, so the
		// service can still pick them up.
		assertEquals(2, count(UploadsProvider.contentUri, "uploadStatus=? AND failureCount=6 AND errorMsg IS NOT NULL",
				"PENDING_UPLOAD"));
		assertEquals(1, count(UploadsProvider.contentUri, "uploadStatus=?", "UPLOAD_COMPLETE"));
		// going online runs the upload check, which takes the generated rows in turn
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		TestSession.goOnline();
		// All five generated PENDING_UPLOAD rows start pending, so dropping below five means at
		// least one was sent.
		SupportActivityTest.waitFor(() -> count(UploadsProvider.contentUri, "uploadStatus=?", "PENDING_UPLOAD") < 5);

		generate(ResourceIds.dbgGenSvcCount, "Creating debug services for one work order",
				new int[] {ResourceIds.dbgWoSvcCount}, "4");
		// Four services are generated under a single work order marked DEBUGGING.
		assertEquals(1, count(WorkOrderProvider.contentUri, "serviceSearch=?", "DEBUGGING"));
		assertEquals(4, count(ServiceProvider.contentUri, "serviceId LIKE ?", "Debug-Service-%"));

		generate(ResourceIds.dbgGenVirtualWo, "Creating ad hoc work orders",
				new int[] {ResourceIds.dbgVirtualWoCount}, "3");
		// Each ad hoc work order gets its own DEBUGGING- marker and one service, giving three of
		// each.
		assertEquals(3, count(WorkOrderProvider.contentUri, "serviceSearch LIKE ?", "DEBUGGING-%"));
		assertEquals(3, count(ServiceProvider.contentUri, "serviceId LIKE ?", "Debugging-%"));

		// The work-order list shows the generated work orders
		WorkOrderActivity orders = Robolectric.buildActivity(WorkOrderActivity.class).setup().get();
		ListView rows = (ListView) orders.findViewById(R.id.workOrderList);
		int generated = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			Cursor row = (Cursor) rows.getItemAtPosition(i);
			generated += row.getString(row.getColumnIndex("workOrderNumber")).startsWith("Debug-") ? 1 : 0;
		}
		// The one work order from the services generator plus the three ad hoc ones give four rows
		// numbered "Debug-…".
		assertEquals(4, generated);

		// The upload list shows the generated uploads
		UploadListActivity uploads = Robolectric.buildActivity(UploadListActivity.class).setup().get();
		ListFragment list = (ListFragment) uploads.getSupportFragmentManager().findFragmentByTag("uploadList");
		// The upload list fills its adapter asynchronously, so the test waits for all six
		// generated uploads to appear.
		SupportActivityTest.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 6);
	}
}
