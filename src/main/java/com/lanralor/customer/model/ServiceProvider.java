/*
 * Content provider over the SERVICES table of LanralorServices.db. onCreate must run first: it
 * builds the static content URI and the URI matcher. query, update, delete and getType use that
 * matcher to tell the whole collection (code 1), a numeric row id (code 2) and a distinct query
 * (code 3) apart. fromCursor maps full-table rows onto ServiceRecord objects.
 */
package com.lanralor.customer.model;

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

public class ServiceProvider extends ContentProvider {
	/**
	 * Set in onCreate; null until the provider has been created.
	 */
	public static Uri contentUri = null;

	private static UriMatcher uriMatcher = null;
	private SQLiteDatabase database = null;
	private ServicesDbHelper dbHelper = null;

    /**
     * Reads by fixed column position, so the cursor must carry the full table in its column order.
     * Column 24 is true only when it equals exactly 1.
     */
    public static ServiceRecord fromCursor(Cursor cursor){
		ServiceRecord result = new ServiceRecord();
		result._id = cursor.getInt(0);
		result.workOrderId = cursor.getString(1);
		result.workOrderNumber = cursor.getString(2);
		result.serviceId = cursor.getString(3);
		result.serviceName = cursor.getString(4);
		result.attribute1 = cursor.getString(7);
		result.surveyTemplateId = cursor.getString(23);
		result.surveyComplete = cursor.getInt(24) == 1;
		result.serviceInstructions = cursor.getString(25);
		return result;
	}

    /**
     * With more than one row, the inserts share one transaction. An SQLException stops the loop;
     * since the transaction is then not marked successful, endTransaction rolls back every row of
     * this call, while count keeps the rows inserted before the failure. A single row is inserted
     * without a transaction. Observers of uri are notified in both cases.
     */
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        if (values.length > 1) this.database.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (database.insertOrThrow("SERVICES", null, cv) != -1) count++;
            }
            if (values.length > 1) this.database.setTransactionSuccessful();
        } catch (SQLException se) {
            Log.e("LanralorServiceProvider",
                "bulkInsert service SQLException: "+se);
        } finally {
            if (values.length > 1) this.database.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (ServiceProvider.uriMatcher.match(uri)) {
			case 1:
				count = this.database.delete("SERVICES", selection, selectionArgs);
				break;
			case 2:
				// The # pattern matches digits only. The Integer round trip normalizes the id, so
				// "007" is sent as "7", and a value beyond int range throws NumberFormatException.
				String rowId = uri.getPathSegments().get(1);
				count = this.database.delete("SERVICES",
											   "_id=?",
											   new String[] { new Integer(rowId).toString(), });
				break;
			default:
				break;
		}
		return count;
	}

	public String getType(Uri uri) {
		String mimeType = null;
		switch (ServiceProvider.uriMatcher.match(uri)) {
			case 1:
				mimeType = "vnd.lanralor.cursor.dir/service";
				break;
			case 2:
				mimeType = "vnd.lanralor.cursor.item/service";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return mimeType;
	}

	public Uri insert(Uri uri, ContentValues values) {
		long rowID = -1L;
		try {
			rowID = this.database.insertOrThrow("SERVICES", null, values);
		} catch (SQLException se) {
			Log.e("LanralorServiceProvider", "insertService SQLException: "+se);
		}
		if (rowID > 0L) {
			return ContentUris.withAppendedId(contentUri, rowID);
		}
		return null;
	}

	public boolean onCreate() {
		String authority = getContext().getPackageName() + ".customer.provider.services";
		contentUri = Uri.parse("content://" + authority + "/service");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "service", 1);
		uriMatcher.addURI(authority, "service/#", 2);
		// "distinct" is not numeric, so it cannot collide with the service/# pattern.
		uriMatcher.addURI(authority, "service/distinct", 3);

		dbHelper = new ServicesDbHelper(getContext(), "LanralorServices.db", null, 9);

		// If opening fails, the error is only logged and database stays null; onCreate still
		// reports success.
		try {
			this.database = this.dbHelper.getWritableDatabase();
		} catch (SQLException se) {
			Log.e("LanralorServiceProvider", "open SQLException: " + se);
		}
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("SERVICES");
		String rowID = null;
		switch (ServiceProvider.uriMatcher.match(uri)) {
			case 2:
				rowID = uri.getPathSegments().get(1);
                break;
			case 3:
				qb.setDistinct(true);
                break;
            default:
        }

		// Only code 2 sets rowID. Because # matches digits only, it is appended as a numeric
		// condition ANDed with any caller selection.
		if (!TextUtils.isEmpty(rowID)) {
			qb.appendWhere("_id=" + rowID);
        }

		if (sortOrder == null) {
			sortOrder = "serviceName";
        }

		Cursor c = qb.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);

		// Registering uri lets the notifyChange calls from bulkInsert reach this cursor's
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Example: uri .../service/5 with selection "serviceName=?" updates rows where "_id=5 AND
	 * serviceName=?". With a collection URI and a null selection, the selection stays null and
	 * every row is updated.
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String selectionID = null;
		switch (ServiceProvider.uriMatcher.match(uri)) {
			case 2:
				selectionID = uri.getPathSegments().get(1);
			default:
				break;
		}

		if (!TextUtils.isEmpty(selectionID)) {
			selectionID = "_id=" + selectionID;
		}

		if (selection != null) {
			if (selectionID != null) {
				selection = selectionID + " AND " + selection;
			}
		} else {
			selection = selectionID;
		}

		return this.database.update("SERVICES", values, selection, selectionArgs);
	}

}
