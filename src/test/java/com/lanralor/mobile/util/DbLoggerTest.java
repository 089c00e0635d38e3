/*
 * Checks the diagnostic log kept through the log provider: entries read back newest first with a
 * time prefix, a read that returns at most 500 lines, and pruning that removes the oldest rows.
 */
package com.lanralor.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.lanralor.mobile.db.LogProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: the diagnostic log kept through the log provider, read back newest first and pruned. */
@RunWith(RobolectricTestRunner.class)
public class DbLoggerTest
{
	@Test
	public void entriesAreReadBackNewestFirstAndPruned()
	{
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (int i = 0; i < 502; i++) {
			DbLogger.addLog(cr, "e" + i);
			if (i == 499) {
				// After 500 entries pruning deletes nothing.
				assertEquals(0, DbLogger.pruneLog(cr));
			}
		}
		String[] lines = DbLogger.getLog(cr).split("\n");
		// 502 entries are stored, yet the read returns 500 lines: the newest, e501, comes first
		// and the last line is e2.
		assertEquals(500, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d [AP]M:e501"));
		assertTrue(lines[499].endsWith(":e2"));

		assertTrue(DbLogger.pruneLog(cr) > 0);
		// After pruning, the oldest entry, e0, is gone from the table.
		Cursor c = cr.query(LogProvider.contentUri, null, "eventDescr=?", new String[] {"e0"}, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(500, DbLogger.getLog(cr).split("\n").length);
	}
}
