/*
 * Runs the login screen against TestServer, which decides each result: validation failures, the
 * company name written to created_by, version requirements and the device state it stores. Before
 * each test the UserInfo and LocalBroadcastManager singletons are nulled, as in a fresh process,
 * and the server is started. Tests type credentials, click, and then poll with waitFor until the
 * screen starts the work order list or shows a dialog, because validation answers asynchronously.
 * Dialogs are looked up through the support fragment tagged dialog; logIn and waitForWorkOrderList
 * are public static for reuse elsewhere.
 */
package com.lanralor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralor.TestServer;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.view.LanralorPreferences;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.resources.ResourceIds;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J2-J5: log in, log out, server settings from a QR code, device nickname and Preferences; the version gate. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest
{
	/**
	 * app and prefs are set fresh in freshProcess; prefs is the default store the login screen
	 * reads and writes.
	 */
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void freshProcess() throws Exception
	{
		// A new process holds no cached user and no local broadcast receivers of earlier tests.
		setStatic(UserInfo.class, "instance", null);
		// mInstance must match the support library's private field name, or getDeclaredField
		// throws and every test fails in setup.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void logInWithServerErrorAndOfflineFallback() throws Exception
	{
		// A stored nickname keeps the nickname prompt, which the nickname test expects on a bare
		// device, out of the way.
		prefs.edit().putString("device_nickname", "van1").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		logIn(activity, "tech1@example.com", "wrong");
		// Polls until a dialog with a title exists, since the failure arrives only after the
		// server answers.
		waitFor(() -> dialogTitle(activity) != null);
		assertEquals("Validation Failed", dialogTitle(activity));
		assertEquals("Incorrect password for tech1@example.com.", dialogMessage(activity));
		// After the failed attempt the in-memory user is still unauthenticated.
		assertFalse(UserInfo.getInstance(app).authenticated);

		logIn(activity, "tech1@example.com", "fieldpass1");
		waitForWorkOrderList(activity);
		// loadFromFile reads the user saved on the device, apart from the in-memory instance
		// checked elsewhere.
		UserInfo stored = UserInfo.loadFromFile(app);
		assertTrue(stored.authenticated);
		assertEquals("tech1@example.com", stored.userName);
		assertEquals("Acme Field Services", prefs.getString("created_by", null));
		assertEquals("Logout", ((Button) activity.findViewById(ResourceIds.loginBtn)).getText().toString());

		// Server down: a revalidation (as the Preferences screen sends it) falls back to the cached user.
		TestServer.stop();
		// With the server stopped, REVALIDATE still opens the list, because the cached user stays
		// authenticated.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REVALIDATE"));
		waitForWorkOrderList(activity);
		assertTrue(UserInfo.getInstance(app).authenticated);
	}

	@Test
	public void revalidationReachesOnlyTheLiveLoginScreen() throws Exception
	{
		prefs.edit().putString("device_nickname", "van1").commit();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		logIn(controller.get(), "tech1@example.com", "fieldpass1");
		waitForWorkOrderList(controller.get());

		// After a rotation, a revalidation opens the list once: from the new screen, once its
		// progress dialog is gone, and from no destroyed one.
		controller.recreate();
		// After recreate, controller.get returns the new screen; the broadcast goes through the
		// application's manager, so only registered receivers get it.
		LoginActivity screen = controller.get();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("REVALIDATE"));
		waitForWorkOrderList(screen);
		waitFor(() -> dialog(screen) == null);
		// Null here means the list was started once; a second start from a stale receiver would
		// show up as another intent.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void logOutThroughTheDialog() throws Exception
	{
		prefs.edit().putString("device_nickname", "van1").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(activity, "tech1@example.com", "fieldpass1");
		waitForWorkOrderList(activity);

		// The login button now reads Logout and asks for confirmation before clearing the user.
		activity.findViewById(ResourceIds.loginBtn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Logout?", dialogMessage(activity));
		dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(UserInfo.getInstance(app).authenticated);
		// Logout clears both the in-memory user and the saved file, and disables the Choose Job
		// button.
		assertFalse(UserInfo.loadFromFile(app).authenticated);
		assertEquals("Login", ((Button) activity.findViewById(ResourceIds.loginBtn)).getText().toString());
		assertFalse(activity.findViewById(ResourceIds.chooseWOBtn).isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void serverSettingsFromScannedQrCodeThenLogIn() throws Exception
	{
		// The device points at a server that is gone; the scanner app is installed.
		prefs.edit().putString("device_nickname", "van1").putString("web_api_base_url", "http://127.0.0.1:9/api/").commit();
		// Registers a scanner activity for the SCAN action, so the scanner button's intent
		// resolves.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		activity.findViewById(ResourceIds.scannerBtn).performClick();
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		// The started-for-result intent is also visible through getNextStartedActivity, which is
		// how its action is checked.
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivity().getAction());
		// The QR payload carries the base URL, user name and password; receiving it fills the
		// fields and logs in with no logIn call.
		Intent result = new Intent().putExtra("SCAN_RESULT", "{\"web_api_base_url\":\"http://127.0.0.1:8180/api/\","
				+ "\"username\":\"tech2@example.com\",\"password\":\"survey123\"}").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);

		assertEquals("http://127.0.0.1:8180/api/", ((TextView) activity.findViewById(ResourceIds.srvUrlText)).getText().toString());
		assertEquals("tech2@example.com", ((EditText) activity.findViewById(ResourceIds.userNameTxt)).getText().toString());
		waitForWorkOrderList(activity);
		assertTrue(UserInfo.getInstance(app).authenticated);
		// created_by now holds the company name the server gives this second user.
		assertEquals("Blue River Inspections", prefs.getString("created_by", null));
		assertEquals("Choose Job", ((Button) activity.findViewById(ResourceIds.chooseWOBtn)).getText().toString());
	}

	@Test
	public void nicknamePromptAndPreferencesRevalidate() throws Exception
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Please enter a nickname for this device.", dialogMessage(activity));
		((EditText) dialog(activity).findViewById(ResourceIds.inputEdit)).setText("Van 7!");
		// With no nickname stored, the prompt opens on start; Van 7! is saved as Van7, with the
		// space and the exclamation mark dropped.
		dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Van7", prefs.getString("device_nickname", null));

		logIn(activity, "tech1@example.com", "fieldpass1");
		waitForWorkOrderList(activity);

		// Menu item id 2 starts the Preferences screen, which is then built from that very intent.
		shadowOf(activity).clickMenuItem(2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(LanralorPreferences.class.getName(), open.getComponent().getClassName());
		ActivityController<LanralorPreferences> controller = Robolectric.buildActivity(LanralorPreferences.class, open).setup();
		LanralorPreferences screen = controller.get();
		assertNotNull(screen.findPreference("photo_timestamp"));
		assertNotNull(screen.findPreference("photo_resolution"));
		assertEquals("Manual Work Order Management", screen.findPreference("manual_work_order_mgmt").getTitle());

		EditTextPreference nickname = (EditTextPreference) screen.findPreference("device_nickname");
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		// Walks the adapter until it finds the nickname preference; if it were missing, getItem
		// would run past the end.
		int position = 0;
		while (adapter.getItem(position) != nickname) {
			position++;
		}
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		// The preference dialog cleans its text the same way as the prompt, so Truck 9 is stored
		// as Truck9.
		nickname.getEditText().setText("Truck 9");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Truck9", prefs.getString("device_nickname", null));

		// Pausing the Preferences screen sends the device state; the server writes it to
		// state.json, which must hold the new nickname and the device_uid.
		controller.pause();
		String uid = prefs.getString("device_uid", null);
		File state = new File(TestServer.received, "state.json");
		waitFor(() -> read(state).contains("\"nickname\":\"Truck9\""));
		assertTrue(read(state).contains(uid));
	}

	@Test
	public void versionGate() throws Exception
	{
		prefs.edit().putString("device_nickname", "van1").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A required minimum version above the app's logs the user out and opens the store.
		logIn(activity, "legacy@example.com", "oldphone1");
		// A required version above the app logs the user out of memory and file, opens the store
		// and shows a toast, and the list is never started.
		assertEquals("market://search?q=pname:com.lanralor.mobile", waitForStarted(activity).getDataString());
		assertFalse(UserInfo.getInstance(app).authenticated);
		assertFalse(UserInfo.loadFromFile(app).authenticated);
		assertEquals("Please install the newest version of Lanralor.", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A suggested one offers the upgrade; "Upgrade Now" opens the store, and the list stays closed.
		UserInfo info = UserInfo.parseValidationResponse(app, UserInfo.getInstance(app), "{\"errors\":[],\"auth\":{\"type\":\"u\"},"
				+ "\"uiConfig\":{\"certifiedAccuracy\":1,\"certifiedRange\":1,\"workOrderRefreshMinutes\":0,"
				+ "\"requiredMinimumVersion\":1,\"suggestedMinimumVersion\":2}}");
		// The reply is built by hand: required version 1 is met and suggested 2 is above the app,
		// so only the upgrade offer appears.
		activity.onAuthResult(info, null);
		ShadowLooper.idleMainLooper();
		assertEquals("Upgrade Now", dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://search?q=pname:com.lanralor.mobile", shadowOf(activity).getNextStartedActivity().getDataString());
		// Upgrade Now starts only the store; no list intent follows it.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- steps

	public static void logIn(LoginActivity activity, String user, String password)
	{
		((EditText) activity.findViewById(ResourceIds.userNameTxt)).setText(user);
		((EditText) activity.findViewById(ResourceIds.passwordTxt)).setText(password);
		// Returns at once without waiting; callers poll afterwards for the outcome.
		activity.findViewById(ResourceIds.loginBtn).performClick();
	}

	public static void waitForWorkOrderList(Activity activity) throws Exception
	{
		// Fails if the first activity started is not the work order list.
		assertEquals(WorkOrderActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
	}

	private static Intent waitForStarted(Activity activity) throws Exception
	{
		// A one-element array lets the lambda keep the intent, because getNextStartedActivity
		// removes it from the queue.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Deadline of 60 seconds with 10 ms sleeps; the assertion inside the loop fails with timed
		// out, and each round idles the main looper so posted results run.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	private static AlertDialog dialog(LoginActivity activity)
	{
		// Null when no dialog fragment is showing; the fragment's dialog is cast to AlertDialog.
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	private static String dialogTitle(LoginActivity activity)
	{
		AlertDialog dialog = dialog(activity);
		// Null while no dialog or no title is set, so waitFor keeps polling.
		return dialog == null || shadowOf(dialog).getTitle() == null ? null : shadowOf(dialog).getTitle().toString();
	}

	private static String dialogMessage(LoginActivity activity)
	{
		AlertDialog dialog = dialog(activity);
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String read(File file)
	{
		try {
			// A missing file or a read error both give an empty string, and waitFor keeps polling
			// until the state arrives.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (java.io.IOException e) {
			return "";
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		// setAccessible lets the private static field be written; a null first argument to set
		// means a static field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
