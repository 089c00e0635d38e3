/*
 * Robolectric tests for the uploads list: each test inserts upload rows through UploadTestSupport,
 * opens UploadListActivity with an intent and waits for the loader to fill its ListView, then acts
 * as the user would. Users tap rows, open the options menu and click dialog buttons, and each test
 * checks both the screen and the rows left in UploadsProvider. Shared fields hold the activity,
 * its controller and list, set by open and read by the helpers. After a click, the helpers idle
 * the main looper so that posted work and dialogs settle before the asserts run. Tests that delete
 * photos first register MediaStoreStandIn as the media store.
 */
package com.lanralor.mobile.fragment;

import static com.lanralor.mobile.service.UploadTestSupport.column;
import static com.lanralor.mobile.service.UploadTestSupport.insert;
import static com.lanralor.mobile.service.UploadTestSupport.picture;
import static com.lanralor.mobile.service.UploadTestSupport.upload;
import static com.lanralor.mobile.service.UploadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.UploadTestSupport;
import com.lanralor.mobile.view.PhotoViewPagerActivity;
import com.lanralor.mobile.view.UploadListActivity;

import java.io.File;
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
	/**
	 * Kept so a test can drive the lifecycle itself, as the purge test does with pause and resume.
	 */
	private ActivityController<UploadListActivity> controller;
	private UploadListActivity activity;
	private ListView list;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Runs before any test inserts a row or builds the activity.
		UploadTestSupport.device(app);
	}

	/** Robolectric's own media provider cannot delete by selection, which a purge does. */
	private static void mediaStoreStandIn()
	{
		// Registered under MediaStore.AUTHORITY, so the app's media calls in this test reach
		// MediaStoreStandIn; each test that uses it calls it before opening the list.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** Stands in for the device's media store, which holds no entries for these test photos. */
	public static class MediaStoreStandIn extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		/**
		 * A null cursor means any media lookup finds nothing, which is why a photo row keeps its
		 * logo drawable.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		/**
		 * Reports zero rows deleted, so the purge and delete tests check the photo files on disk
		 * and the provider rows instead of this count.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Builds a picture row or another file type through the support helpers and inserts it,
	 * returning the row id that the list reports as the item id. Only UPLOAD_ERROR rows get an
	 * errorMsg, which is what puts a second line on a failed row's status text.
	 */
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
		// The loader fills the list off the main thread, so this polls until the adapter exists
		// and holds exactly the expected count.
		waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getCount() == rows);
	}

	private String line(int position, int id)
	{
		// A null convertView inflates a fresh row, so each read reflects only this position's
		// binding.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void tap(int position)
	{
		// Passes the row's view, position and id, as a real tap delivers them to the list's item
		// click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** The options menu as the window builds it when the user opens it. */
	private Menu menu()
	{
		Menu menu = new MenuBuilder(activity);
		// Create and then prepare, in the same order the window uses; visibility set during
		// prepare is only correct after this second call.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static AlertDialog dialog()
	{
		// Idling first lets a dialog posted by the previous click be created and shown before the
		// latest one is read.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Runs the button's handler and anything it posts before the caller asserts.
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
		UploadVO photo = picture(app, "PENDING_UPLOAD", "7");
		photo.recNo = 41; // the photo's media store id
		long pending2 = insert(app, photo);
		open(new Intent(app, UploadListActivity.class), 7);

		List<Long> order = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			order.add(list.getItemIdAtPosition(i));
		}
		// The list orders rows by status: VERSION, UPLOAD_ERROR, PENDING_MARK_COMPLETE,
		// PENDING_SURVEY_COMPLETE, PENDING_UPLOAD, then UPLOAD_COMPLETE. Within one status the
		// newer row comes first, so pending2 (inserted later) precedes pending.
		assertEquals(List.of(version, failed, held, survey, pending2, pending, done), order);
		// The subtitle counts every row, seven here.
		assertEquals("7 Items", activity.getSupportActionBar().getSubtitle());
		// Position 1 is the failed row; its status text adds the row's errorMsg on a new line.
		assertEquals("Upload FAILED and will not be attempted again until you select retry.\nServer said no",
				line(1, ResourceIds.text4));
		assertEquals("Upload Complete", line(6, ResourceIds.text4));
		// its thumbnail loads in the background; without one in the media store the placeholder stays
		ImageView thumbnail = (ImageView) list.getAdapter().getView(4, null, list).findViewById(ResourceIds.image1);
		// The row's image view is tagged with recNo 41, tying the view to the photo being loaded
		// into it.
		assertEquals(41L, thumbnail.getTag());
		// Lets the thumbnail load finish before its view is reused, so a late result cannot land
		// on the rebound row.
		UploadTestSupport.finishAsyncTasks();
		// its row view taken for the survey row and back: the placeholder shows again while the photo reloads
		View photoRow = (View) thumbnail.getParent();
		// Rebinding one view to position 3 and then back to 4 must reset the drawable to the logo
		// rather than keep the earlier image.
		list.getAdapter().getView(3, photoRow, list);
		list.getAdapter().getView(4, photoRow, list);
		assertEquals(Drawables.lanralor_logo, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
		UploadTestSupport.finishAsyncTasks();

		// Position 5 is the older PENDING_UPLOAD row, so the viewer's UPLOAD_ID must be pending,
		// not pending2.
		tap(5);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pending, viewer.getLongExtra("UPLOAD_ID", -1));

		tap(1);
		AlertDialog details = dialog();
		assertTrue(details.isShowing());
		// The details dialog's positive button retries: the row goes back to PENDING_UPLOAD with
		// failureCount 0, and the last broadcast is <package>.RETRY_FAILED.
		click(details, DialogInterface.BUTTON_POSITIVE);
		assertEquals("PENDING_UPLOAD", column(app, failed, "uploadStatus"));
		assertEquals("0", column(app, failed, "failureCount"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(app.getPackageName() + ".RETRY_FAILED", sent.get(sent.size() - 1).getAction());

		// the list fragment added into a screen's container
		UploadListFragment added = new UploadListFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, added).commit();
		// Runs the add now instead of at a later looper pass, so the new fragment starts loading
		// before the wait below.
		activity.getSupportFragmentManager().executePendingTransactions();
		waitUntil("the added list", () -> added.listView.getCount() == 7);
	}

	private UploadListFragment fragment()
	{
		// Finds the list fragment by the tag the activity gives it, "uploadList".
		return (UploadListFragment) activity.getSupportFragmentManager().findFragmentByTag("uploadList");
	}

	private void select(Menu menu, int id)
	{
		// Hands the item to the activity as the options panel would; idling afterwards runs any
		// dialog or update it posts.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Purge (after its confirmation) deletes the completed rows and their photos; Retry All Failed resets the failed rows;
	 * back on the list with more uploads than the threshold, the user is offered the purge.
	 */
	@Test
	public void purgesCompletedUploadsAndRetriesAllFailed() throws Exception
	{
		mediaStoreStandIn();
		long done = row("picture", "UPLOAD_COMPLETE", "1");
		row("picture", "UPLOAD_COMPLETE", "2");
		long pending = row("picture", "PENDING_UPLOAD", "3");
		ContentValues failedTwice = new ContentValues();
		failedTwice.put("failureCount", 2);
		// Gives the pending row failureCount 2 directly, so the test can show that Retry All
		// Failed leaves rows that are not UPLOAD_ERROR untouched.
		app.getContentResolver().update(ContentUris.withAppendedId(UploadsProvider.contentUri, pending), failedTwice, null, null);
		long failed = row("picture", "UPLOAD_ERROR", "4");
		// The path is read before the purge removes the row it comes from.
		File doneFile = new File(column(app, done, "filePath"));
		// A threshold of 3 with 4 rows is over the limit; commit writes it before the activity
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("upload_purge_warning_threshold", 3).commit();
		open(new Intent(app, UploadListActivity.class), 4);
		// The warning is looked for only after this pause and resume, when the user comes back to
		// the list.
		controller.pause().resume();
		AlertDialog warning = dialog();
		assertEquals("Too Many Uploads", shadowOf(warning).getTitle());
		// The negative button dismisses the warning without purging, so all four rows stay.
		click(warning, DialogInterface.BUTTON_NEGATIVE);

		Menu menu = menu();
		// Item 1 is the purge and item 2 is Retry All Failed; both show while completed and failed
		// rows exist.
		assertTrue(menu.findItem(1).isVisible());
		assertTrue(menu.findItem(2).isVisible());
		select(menu, 2);
		assertEquals("PENDING_UPLOAD", column(app, failed, "uploadStatus"));
		assertEquals("2", column(app, pending, "failureCount"));

		select(menu, 1);
		AlertDialog confirm = dialog();
		assertEquals("Delete all items that have already been uploaded successfully?",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		// The purge finishes in the background; the wait needs both rows gone from the list and
		// the first completed photo's file deleted.
		waitUntil("the purge", () -> list.getCount() == 2 && !doneFile.exists());
		assertEquals(2, UploadTestSupport.count(app, null));
		// Only completed rows lose their files; the pending photo stays on disk.
		assertTrue(new File(column(app, pending, "filePath")).exists());
		// A freshly built menu hides the purge once no completed rows remain.
		assertFalse(menu().findItem(1).isVisible());
	}

	/** Edit mode: Select All / Select None, Retry and Delete of the checked rows, Flip. */
	@Test
	public void selectionModeSelectsRetriesFlipsAndDeletes() throws Exception
	{
		mediaStoreStandIn();
		row("picture", "PENDING_UPLOAD", "1");
		long failed = row("picture", "UPLOAD_ERROR", "2");
		long kept = row("picture", "UPLOAD_COMPLETE", "3");
		open(new Intent(app, UploadListActivity.class), 3);
		// Item 0 starts the selection action mode.
		select(menu(), 0);
		UploadListFragment fragment = fragment();
		assertNotNull(fragment.actionMode);

		// Item 3 toggles between checking every row and none, and its title then offers the
		// opposite action.
		fragment.actionModeMenu.performIdentifierAction(3, 0);
		assertEquals(3, list.getCheckedItemIds().length);
		assertEquals("Select None", fragment.actionModeMenu.findItem(3).getTitle());
		// Item 2 retries the checked rows, so the failed row returns to PENDING_UPLOAD, and it
		// also clears the checks.
		fragment.actionModeMenu.performIdentifierAction(2, 0);
		assertEquals("PENDING_UPLOAD", column(app, failed, "uploadStatus"));
		assertEquals(0, list.getCheckedItemIds().length);
		fragment.actionModeMenu.performIdentifierAction(3, 0);
		assertEquals(3, list.getCheckedItemIds().length);
		fragment.actionModeMenu.performIdentifierAction(3, 0);
		assertEquals(0, list.getCheckedItemIds().length);
		assertEquals("0 Items Selected", fragment.actionMode.getSubtitle());

		list.setItemChecked(2, true);
		// After the retry the order is failed (newer PENDING_UPLOAD), the first row, then kept, so
		// position 2 is kept. Flip (item 4) inverts the checks to the other two rows, and Delete
		// (item 1) removes those, leaving kept.
		fragment.actionModeMenu.performIdentifierAction(4, 0);
		assertEquals("2 Items Selected", fragment.actionMode.getSubtitle());
		fragment.actionModeMenu.performIdentifierAction(1, 0);
		waitUntil("the delete", () -> list.getCount() == 1);
		assertEquals(kept, list.getItemIdAtPosition(0));
	}

	/** Opened from a survey (parentId, ALLOW_RETRY false): only its rows, no Retry anywhere; Delete removes one row. */
	@Test
	public void surveyListOffersNoRetryAndDeletesOneRow() throws Exception
	{
		mediaStoreStandIn();
		UploadVO mine = picture(app, "UPLOAD_ERROR", "1");
		mine.parentId = "survey-1";
		long id = insert(app, mine);
		row("picture", "UPLOAD_ERROR", "2");
		Intent intent = new Intent(app, UploadListActivity.class).putExtra("parentId", "survey-1").putExtra("ALLOW_RETRY", false);
		// Only the row whose parentId is "survey-1" is listed, so one row shows although two
		// exist.
		open(intent, 1);
		// With ALLOW_RETRY false the Retry All Failed item is hidden.
		assertFalse(menu().findItem(2).isVisible());

		tap(0);
		AlertDialog details = dialog();
		assertFalse(details.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Retry is disabled in the details dialog, and the negative button deletes this row.
		click(details, DialogInterface.BUTTON_NEGATIVE);
		waitUntil("the delete", () -> list.getCount() == 0);
		// A deleted row has no columns left, so even its _id reads as null.
		assertEquals(null, column(app, id, "_id"));
		assertEquals("Your uploads list is empty.", activity.getSupportActionBar().getSubtitle());
	}
}
