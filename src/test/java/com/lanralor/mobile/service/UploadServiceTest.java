package com.lanralor.mobile.service;

import static com.lanralor.mobile.service.TestUploads.column;
import static com.lanralor.mobile.service.TestUploads.insert;
import static com.lanralor.mobile.service.TestUploads.picture;
import static com.lanralor.mobile.service.TestUploads.upload;
import static com.lanralor.mobile.service.TestUploads.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lanralor.TestServer;
import com.lanralor.customer.model.GpsPoint;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.CryptoUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest
{
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		TestUploads.device(app);
	}

	/** Starts the service with the intent UploadMenuController sends. */
	private ServiceController<UploadService> startService()
	{
		Intent intent = new Intent(app.getPackageName() + ".UPLOAD_SERVICE").setPackage(app.getPackageName())
				.putExtra("LANRALOR_OEM_CODE", "LANRALOR-DEV");
		return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
	}

	private static List<String> received(String what) throws Exception
	{
		List<String> found = new ArrayList<>();
		File[] dirs = new File(TestServer.received, "uploads").listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			String payload = new String(Files.readAllBytes(new File(dir, "payload.json").toPath()));
			String result = new String(Files.readAllBytes(new File(dir, "result.json").toPath()));
			found.add(payload.replaceAll(".*\"fileType\":\"(\\w+)\".*", "$1") + (result.contains("\"uploaded\":true") ? "" : " " + what));
		}
		Collections.sort(found);
		return found;
	}

	private Intent lastBroadcast(String action)
	{
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			last = action.equals(intent.getAction()) ? intent : last;
		}
		return last;
	}

	private int pending()
	{
		Cursor c = app.getContentResolver().query(UploadsProvider.contentUri, null, "uploadStatus!=?", new String[] { "UPLOAD_COMPLETE" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(Notification n)
	{
		return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** J15: the started service pings, then uploads pictures, surveys, completions and tracking rows in turn. */
	@Test
	public void uploadsEveryKindOfRowAndReportsStatus() throws Exception
	{
		TestServer.start();
		long pic = insert(app, picture(app, "PENDING_UPLOAD", "2001"));
		UploadVO survey = upload(app, "survey", "PENDING_UPLOAD", "2001");
		survey.surveyTemplateId = "TPL-200";
		String answers = "{\"meta\":{\"surveyId\":\"" + survey.getUUID()
				+ "\",\"surveyTemplateId\":\"TPL-200\",\"parentId\":\"WO-2001\"},\"answers\":[{\"id\":\"W1\",\"answer\":[\"no\"]},{\"id\":\"W2\",\"answer\":[\"ok\"]}]}";
		survey.securitySignature = CryptoUtil.sha256Hex(answers.getBytes());
		ContentValues values = UploadVO.uploadToContentValues(survey);
		values.put("fileType", "survey");
		values.put("surveyAnswerJSON", answers);
		long surveyRow = insert(app, values);
		// a photo held back until its survey is uploaded
		UploadVO heldVo = picture(app, "PENDING_SURVEY_COMPLETE", "2001");
		heldVo.parentId = survey.getUUID();
		long held = insert(app, heldVo);
		GpsPoint point = new GpsPoint();
		point.latitude = 40.1;
		point.longitude = -75.2;
		point.startTime = point.endTime = System.currentTimeMillis();
		Vector<GpsPoint> track = new Vector<>();
		track.add(point);
		long tracking = insert(app, GpsPoint.toContentValues(app, track));

		// the survey's work order, which its upload marks complete
		ContentValues wo = new ContentValues();
		wo.put("workOrderId", "WO-2001");
		wo.put("workOrderNumber", "2001");
		wo.put("gpsLatitude", "40.1");
		wo.put("gpsLongitude", "-75.2");
		app.getContentResolver().insert(WorkOrderProvider.contentUri, wo);

		startService();
		waitUntil("all uploads", () -> pending() == 0 && TestUploads.count(app) == 4);

		for (long id : new long[] { pic, surveyRow, held }) {
			assertEquals("UPLOAD_COMPLETE", column(app, id, "uploadStatus"));
		}
		assertEquals(null, column(app, tracking, "_id"));
		assertEquals(List.of("completion", "picture", "picture", "survey", "tracking"), received("rejected"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("LANRALOR-DEV: Upload Complete | 4 complete, 0 remaining", text(shadowOf(nm).getNotification(1)));
		Intent last = lastBroadcast(UploadService.serviceStatusAction);
		assertEquals(0, last.getIntExtra(UploadService.pendingCountAction, -1));
		assertFalse(last.getBooleanExtra(UploadService.pauseAction, true));
	}
}
