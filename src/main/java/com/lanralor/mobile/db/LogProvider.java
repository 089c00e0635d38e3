package com.lanralor.mobile.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * Content Provider to access the Log table for saving and getting log entries.
 * 
 *
 */
public class LogProvider extends ContentProvider {

	private LogDatabaseHelper   dbHelper;
	private SQLiteDatabase      database;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// used to access the provider using a content URI
	public static Uri contentUri;

	// used by the uriMatcher to return content URI that casted in the uriMatcher.addURI call
	private static final int LOGS = 1;
	private static final int LOG_ID = 2;

	// used to get the results based on the UriMatcher's constants
	private static UriMatcher uriMatcher;
	
	/**
	 * Each row is inserted on its own, not in one transaction. Rows that violate table constraints
	 * are logged and skipped, and the return value counts only the successful inserts (0 for an
	 * empty array).
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
		for (ContentValues cv : values) {
		    try {
		    	this.database.insertOrThrow("LOG", null, cv);
		    	numInserted++;
		    } catch (SQLException e) {
		    	// SQLException can occur if values don't match constraints in table.
				Log.e("LanralorLogProvider", "bulkInsert Log SQLException: " + e);
		    }
		}
		return numInserted;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int numRowsAffected = 0;
		switch (uriMatcher.match(uri)) {
			case LOGS:
				numRowsAffected = database.delete("LOG", selection, selectionArgs);
				break;
			// The "#" pattern guarantees digits, but an id beyond int range makes Integer.valueOf
			// throw NumberFormatException.
			case LOG_ID:
				String rowId = uri.getPathSegments().get(1);
				// For a single-row URI the caller's selection and arguments are replaced, not
				// combined.
				selection = "_id=?";
				selectionArgs = new String[] {
				      Integer.valueOf(rowId).toString()
				};
				numRowsAffected = database.delete("LOG", selection, selectionArgs);
				break;
			// Unmatched URIs delete nothing and return 0. No change notification is sent for
			// deletes.
			default:
				break;
		}
		return numRowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		switch (uriMatcher.match(uri)) {
		case LOGS:
			contentType = "vnd.lanralor.cursor.dir/log";
			break;
		case LOG_ID:
			contentType = "vnd.lanralor.cursor.item/log";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cValues) {
		// insertOrThrow returns the new row id. -1 remains when the insert fails, so the method
		// returns null.
		long newId = -1;
		try {
			newId = this.database.insertOrThrow("LOG", null, cValues);
		} catch (SQLException e) {
			// SQLException can occur if values don't match constraints in table.
			Log.e("LanralorLogProvider", "insert Log SQLException: " + e);
		}
		// return the URI of the inserted row or null if an error occurred
		return (newId > 0) ? ContentUris.withAppendedId(contentUri, newId) : null;
	}

	/**
	 * contentUri and uriMatcher are static and assigned only here, so they are null until the
	 * provider has been created. The authority "<package>.provider.logs" must match the one the
	 * provider is registered under.
	 */
	@Override
	public boolean onCreate() {
		// construct the URI for the provider
		String uriString = "content://" + getContext().getPackageName() + ".provider.logs/" + "log";
		contentUri = Uri.parse(uriString);

		// create a UriMatcher and add our new URI pattern,
		// so we can identify the URIs our table supports
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "log" matches the whole table and "log/#" a single row; getType, delete, query and
		// update all branch on these codes.
		uriMatcher.addURI(getContext().getPackageName() + ".provider.logs", "log", LOGS);
		uriMatcher.addURI(getContext().getPackageName() + ".provider.logs", "log/#", LOG_ID);
		
		this.dbHelper = new LogDatabaseHelper(getContext(), 
		                                      "LanralorLog.db", 
		                                      null, 
		                                      1);
		// If opening fails, the error is only logged, database stays null, and onCreate still
		// reports success.
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.e("LanralorLogProvider", "open SQLException: " + e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String logID = null;
		// Every URI other than "log/#", including unmatched ones, queries the whole table.
		switch (uriMatcher.match(uri)) {
			case LOG_ID:
				logID = uri.getPathSegments().get(1);
				break;
			default:
				// no ID supplied so return a Cursor over all rows
				break;
		}

		// use a SQLiteQueryBuilder to perform the query for us
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables("LOG");

		if (!TextUtils.isEmpty(logID)) {
			// limit query to one row at most:
			sqlBuilder.appendWhere("_id=" + logID);
		}
		Cursor cursor = sqlBuilder.query(database, 
		                                 projection, 
		                                 selection, 
		                                 selectionArgs, 
		                                 null, 
		                                 null, 
		                                 sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String logID = null;
		switch (uriMatcher.match(uri)) {
			case LOG_ID:
				logID = uri.getPathSegments().get(1);
				break;
			default:
				// no ID supplied so only the given selection applies
				break;
		}
		String idSelection = null;
		if (!TextUtils.isEmpty(logID)) {
			idSelection = "_id=" + logID;
		}
		// The id condition is ANDed in front of the caller's selection. For example, "log/7" with
		// "level=?" gives "_id=7 AND level=?". With no id and a null selection, every row is
		// updated.
		if (selection != null) {
			if (idSelection != null) {
				selection = idSelection + " AND " + selection;
			}
		} else {
			selection = idSelection;
		}
		return database.update("LOG", values, selection, selectionArgs);
	}
}
