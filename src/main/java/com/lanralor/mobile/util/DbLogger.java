/*
 * Keeps an event log in the LogProvider table. addLog stamps each message with the current time,
 * getLog renders the newest 500 rows as text, and pruneLog deletes older rows to bound the table.
 */
package com.lanralor.mobile.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanralor.mobile.db.LogProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbLogger {
	private static SimpleDateFormat timeFormat = 
		new SimpleDateFormat("hh:mm:ss a");
	
	public static String getLog(ContentResolver cr) {
		StringBuilder sb = new StringBuilder();
		
		// NOTE: 500 is the number of entries returned, linked
		// with the pruneLog method below.
		Cursor c = cr.query(LogProvider.contentUri, null, null, null,
				"_id DESC LIMIT 500");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// Columns are read by position, 3 as epoch millis and 4 as text, so this
					// depends on the provider's column order; a row prints like "02:15:07
					// PM:event".
					Date dt = new Date(c.getLong(3));
					sb.append(timeFormat.format(dt));
					sb.append(":");
					sb.append(c.getString(4));
					sb.append("\n");
				} while (c.moveToNext());
			}
		}
		if (c != null) {
			c.close();
		}
		
		return sb.toString();
	}
	
	public static void addLog(ContentResolver cr, String event) {
		ContentValues cv = new ContentValues();
		cv.put("eventTimeMillis", System.currentTimeMillis());
		cv.put("eventDescr", event);
		Uri inserted = cr.insert(LogProvider.contentUri, cv);
		if (inserted != null) {
			Log.d("LanralorLogger", inserted.toString());
		}
	}
	
	public static int pruneLog(ContentResolver cr) {
		
		// NOTE: keeps the newest 500 entries, linked with the getLog method above
		int deleted = cr.delete(LogProvider.contentUri, 
				"_id < (SELECT _id FROM LOG ORDER BY _id DESC LIMIT 500, -1);",
				null);
		
		return deleted;
	}
}
