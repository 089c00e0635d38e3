package com.lanralor.mobile.fragment;

import static com.lanralor.mobile.service.TestUploads.column;
import static com.lanralor.mobile.service.TestUploads.insert;
import static com.lanralor.mobile.service.TestUploads.picture;
import static com.lanralor.mobile.service.TestUploads.upload;
import static com.lanralor.mobile.service.TestUploads.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.service.TestUploads;
import com.lanralor.mobile.view.PhotoViewPagerActivity;
import com.lanralor.mobile.view.UploadListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UploadListFragmentTest
{
	private Application app;
	private ActivityController<UploadListActivity> controller;
	private UploadListActivity activity;
	private ListView list;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		TestUploads.device(app);
	}

	private long row(String fileType, String status, String key2) throws Exception
	{
		UploadVO vo = "picture".equals(fileType) ? picture(app, status, key2) : upload(app, fileType, status, key2);
		vo.errorMsg = "UPLOAD_ERROR".equals(status) ? "Server said no" : null;
		return insert(app, vo);
	}

	/** Opens the list with the intent the app sends and waits for the loader to fill it. */
	private void open(Intent intent, int rows) throws Exception
	{
		controller = Robolectric.buildActivity(UploadListActivity.class, intent).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(android.R.id.list);
		waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getCount() == rows);
	}

	private String line(int position, int id)
	{
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void tap(int position)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** The options menu as the window builds it when the user opens it. */
	private Menu menu()
	{
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static AlertDialog dialog()
	{
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** J16: rows in status order with the count subtitle; a photo opens the viewer; a failed row's Retry resets it. */
	@Test
	public void listsUploadsInStatusOrderAndRetriesAFailedOne() throws Exception
	{
		long done = row("picture", "UPLOAD_COMPLETE", "1");
		long pending = row("picture", "PENDING_UPLOAD", "2");
		long failed = row("picture", "UPLOAD_ERROR", "3");
		long version = row("picture", "VERSION", "4");
		long held = row("picture", "PENDING_MARK_COMPLETE", "5");
		long survey = row("survey", "PENDING_SURVEY_COMPLETE", "6");
		long pending2 = row("picture", "PENDING_UPLOAD", "7");
		open(new Intent(app, UploadListActivity.class), 7);

		List<Long> order = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			order.add(list.getItemIdAtPosition(i));
		}
		assertEquals(List.of(version, failed, held, survey, pending2, pending, done), order);
		assertEquals("7 Items", activity.getSupportActionBar().getSubtitle());
		assertEquals("Upload FAILED and will not be attempted again until you select retry.\nServer said no",
				line(1, com.lanralor.mobile.resources.ResourceIds.text4));
		assertEquals("Upload Complete", line(6, com.lanralor.mobile.resources.ResourceIds.text4));

		tap(5);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pending, viewer.getLongExtra("UPLOAD_ID", -1));

		tap(1);
		AlertDialog details = dialog();
		assertTrue(details.isShowing());
		click(details, DialogInterface.BUTTON_POSITIVE);
		assertEquals("PENDING_UPLOAD", column(app, failed, "uploadStatus"));
		assertEquals("0", column(app, failed, "failureCount"));
		assertEquals(app.getPackageName() + ".RETRY_FAILED", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}
}
