/*
 * Tests what happens when the SD card carries another phone's identity: the app shows a "Wrong SD
 * Card" dialog and the upload service reports itself paused. The stored preference and the
 * identity file on the card are written with different values before LoginActivity starts. The
 * dialog's positive button then rewrites the card with a new identity that matches the preference,
 * and deletes the pending uploads.
 */
package com.lanralor.mobile.util;

import static com.lanralor.mobile.service.UploadTestSupport.insert;
import static com.lanralor.mobile.service.UploadTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.service.UploadTestSupport;
import com.lanralor.mobile.service.UploadService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdIdentityTest
{
	/** J24: another phone's SD card pauses uploads and shows "Wrong SD Card"; Clear Data takes the card over and clears the uploads. */
	@Test
	public void wrongCardPausesUploadsUntilClearData() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		UploadTestSupport.device(app);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The preference key must be spelled exactly as the app builds it, or the check would find
		// no stored identity.
		String key = "LANRALOR_SD_ID_3.6.7_" + app.getPackageName();
		prefs.edit().putString(key, "1700000000000::5550001").putString("device_nickname", "Truck 4").commit();
		File card = SdIdentity.getSdIdFile(app);
		try (FileWriter writer = new FileWriter(card)) {
			// The card holds a value different from the one stored in the preferences, which is
			// what makes it look like another phone's card.
			writer.write("1600000000000::5550002");
		}
		// A pending upload that taking the card over must delete.
		insert(app, upload(app, "completion", "PENDING_UPLOAD", "1"));
		// the upload service is already running, started by an earlier screen
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class,
				new Intent(app.getPackageName() + ".UPLOAD_SERVICE").setPackage(app.getPackageName())).create();

		// Setting up the login screen runs the card check; idling the looper lets the dialog
		// appear and the status broadcast be sent.
		Robolectric.buildActivity(LoginActivity.class).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong SD Card", shadowOf(dialog).getTitle());
		// The dialog is expected to quote the phone number from the stored preference value.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("(this card was last used by phone# 5550001)"));
		Intent status = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// The most recent status broadcast wins, and it must report paused.
			status = UploadService.serviceStatusAction.equals(sent.getAction()) ? sent : status;
		}
		assertTrue(status.getBooleanExtra(UploadService.pauseAction, false));

		// The positive button takes the card over.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		List<String> written = Files.readAllLines(card.toPath());
		// The card now holds a freshly written identity, and the preference is set to the same
		// value.
		assertNotEquals("1600000000000::5550002", written.get(0));
		assertEquals(written.get(0), prefs.getString(key, null));
		assertEquals(0, UploadTestSupport.count(app, null));
		assertTrue(SdIdentity.verifySdId(app));
		// The created service is destroyed so it does not outlive the test.
		service.destroy();
	}
}
