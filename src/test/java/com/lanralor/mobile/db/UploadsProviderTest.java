/*
 * Checks the uploads provider through the content resolver. A fully filled UploadVO is written,
 * read back by its URI, converted with cursorToUpload and compared as ContentValues, then sent
 * through a Parcel. A second test shows that an update on a single-row URI touches only that row,
 * even when its selection also matches other rows.
 */
package com.lanralor.mobile.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.lanralor.mobile.model.UploadVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadsProviderTest
{
	/** A row written with uploadToContentValues reads back whole through cursorToUpload and the positions the screens read. */
	@Test
	public void rowsRoundTripThroughTheTablesColumns()
	{
		Context context = RuntimeEnvironment.getApplication();
		UploadVO vo = new UploadVO();
		// Each listed public String field gets its own name plus "-value", so a column that maps
		// to the wrong field shows up as a mismatched value; a name with no such field fails
		// through AssertionError.
		String[] text = { "evidenceType", "gpsLatitude", "gpsLongitude", "gpsTimestamp", "gpsAccuracy", "notes", "key0", "key1", "key2",
				"key3", "key4", "key5", "createdBy", "createdBySubUser", "securitySignature", "email", "password", "fileType",
				"uploadStatus", "errorMsg", "parentId", "dependencyId", "lanralorApiKey", "surveyTemplateId", "surveyQuestionId",
				"surveyAnswerJson", "oemCode", "uploadUrl", "filePath", "bucketId", "source", "clientCode" };
		try {
			for (String name : text) {
				UploadVO.class.getField(name).set(vo, name + "-value");
			}
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// All 30 attribute slots are filled, "attribute1" to "attribute30".
		for (int i = 0; i < 30; i++) {
			vo.attributes[i] = "attribute" + (i + 1);
		}
		// Non-zero numbers make a dropped numeric column show up in the comparison.
		vo.recNo = 77;
		vo.locationDifference = 12;
		ContentValues values = UploadVO.uploadToContentValues(vo);
		Uri uri = context.getContentResolver().insert(UploadsProvider.contentUri, values);

		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		// The cursor exposes 68 columns, so adding or removing a column changes this count.
		assertEquals(68, c.getColumnCount());
		UploadVO back = UploadsProvider.cursorToUpload(c);
		// Comparing ContentValues built from the original and from the read-back object checks
		// every written column at once.
		assertEquals(values, UploadVO.uploadToContentValues(back));
		assertEquals(Long.parseLong(uri.getLastPathSegment()), back._id);
		assertEquals(vo.getUUID(), back.getUUID());
		// failureCount was never set and reads back as 0.
		assertEquals(0, back.failureCount);
		// Each entry is "index name" split on the space; it pins the columns that are read by
		// position, for example index 12 must be key4 and hold "key4-value".
		String[] positions = { "10 key2", "12 key4", "47 recNo", "51 failureCount", "52 fileType", "53 uploadStatus", "64 filePath" };
		for (String position : positions) {
			String[] p = position.split(" ");
			assertEquals(p[1], c.getColumnName(Integer.parseInt(p[0])));
		}
		assertEquals("key4-value", c.getString(12));
		c.close();

		// and through a Parcel
		Parcel parcel = Parcel.obtain();
		back.writeToParcel(parcel, 0);
		// The Parcel has to be rewound before reading, or createFromParcel would start reading at
		// the end of the written data.
		parcel.setDataPosition(0);
		UploadVO parceled = (UploadVO) UploadVO.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(values, UploadVO.uploadToContentValues(parceled));
		assertEquals(back._id, parceled._id);
	}

	/** An update of one row with a selection of its own keeps to that row. */
	@Test
	public void updateOfOneRowKeepsToThatRow()
	{
		Context context = RuntimeEnvironment.getApplication();
		ContentValues row = new ContentValues();
		row.put("uploadStatus", "PENDING_UPLOAD");
		// The two rows differ only in status, and both statuses match the selection used below.
		Uri first = context.getContentResolver().insert(UploadsProvider.contentUri, row);
		row.put("uploadStatus", "UPLOAD_ERROR");
		Uri second = context.getContentResolver().insert(UploadsProvider.contentUri, row);
		ContentValues done = new ContentValues();
		done.put("uploadStatus", "UPLOAD_COMPLETE");
		// The selection matches both rows, yet only one row changes because the URI names the
		// first row.
		assertEquals(1, context.getContentResolver().update(first, done, "uploadStatus=? OR uploadStatus=?",
				new String[] { "PENDING_UPLOAD", "UPLOAD_ERROR" }));
		Cursor c = context.getContentResolver().query(second, new String[] { "uploadStatus" }, null, null, null);
		c.moveToFirst();
		// The second row keeps its status, which proves the id in the URI limited the update.
		assertEquals("UPLOAD_ERROR", c.getString(0));
		c.close();
	}
}
