/*
 * Drives AnswersProvider only through a ContentResolver. Inserts on the directory URI return item
 * URIs numbered by row id, and getType tells a directory from an item. Query, update and delete
 * act either on the table or on one row, depending on the URI. Rows accumulate within the test, so
 * each step sees the effect of the ones before.
 */
package com.lanralor.survey.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The answers provider by its URIs. */
@RunWith(RobolectricTestRunner.class)
public class AnswersProviderTest
{
	@Test
	public void answersByUri()
	{
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri dir = AnswersProvider.contentUri;
		assertEquals("content://com.lanralor.mobile.provider.answers/answer", dir.toString());
		Uri first = cr.insert(dir, row(null, "{\"a\":1}"));
		Uri second = cr.insert(dir, row("S-2", "{\"a\":2}"));
		// The first row gets id 1, so an item URI is the directory URI plus "/" plus the row id;
		// the second row is "/2".
		assertEquals(dir + "/1", first.toString());
		assertEquals("vnd.lanralor.cursor.dir/service", cr.getType(dir));
		assertEquals("vnd.lanralor.cursor.item/service", cr.getType(second));

		// the caller's order is kept: rows with a survey id first
		Cursor c = cr.query(dir, null, "surveyTemplateId=? AND parentId=?", new String[] { "TPL-1", "WO-1" },
				"IFNULL(surveyId,'ZZZZ') ASC");
		// IFNULL sorts the row with a null surveyId as 'ZZZZ', after "S-2". Column 2 in the
		// provider's column order holds surveyId.
		c.moveToFirst();
		assertEquals("S-2", c.getString(2));
		c.close();
		// The item URI limits the result to row 2 with no selection at all; column 3 holds the
		// answer JSON.
		c = cr.query(second, null, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals("{\"a\":2}", c.getString(3));
		c.close();

		// an item URI narrows the caller's selection on update, and replaces it on delete
		ContentValues cv = new ContentValues();
		cv.put("surveyUpdateUri", "content://u/1");
		// Row 1 has a null surveyId, so the caller's selection and the row id together match
		// nothing and 0 rows change.
		assertEquals(0, cr.update(first, cv, "surveyId=?", new String[] { "S-2" }));
		// Row 2 matches both its id and surveyId "S-2", so it is updated.
		assertEquals(1, cr.update(second, cv, "surveyId=?", new String[] { "S-2" }));
		// On delete the item URI replaces the selection, so row 1 goes even though no row has
		// surveyId "nothing".
		assertEquals(1, cr.delete(first, "surveyId=?", new String[] { "nothing" }));
		// Only row 2 is left, and it matches "S-2", so the table ends empty.
		assertEquals(1, cr.delete(dir, "surveyId=?", new String[] { "S-2" }));
		assertEquals(0, cr.query(dir, null, null, null, null).getCount());
	}

	/**
	 * Every row shares template TPL-1 and parent WO-1, so the filtered query above returns both
	 * rows.
	 */
	private static ContentValues row(String surveyId, String json)
	{
		ContentValues cv = new ContentValues();
		cv.put("surveyTemplateId", "TPL-1");
		cv.put("surveyId", surveyId);
		cv.put("surveyAnswerJSON", json);
		cv.put("parentId", "WO-1");
		cv.put("lastUpdateTime", 1L);
		return cv;
	}
}
