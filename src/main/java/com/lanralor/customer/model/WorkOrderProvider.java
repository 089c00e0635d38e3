/*
 * Content provider over the WORK_ORDERS table of LanralorWorkOrders.db. onCreate builds the static
 * fields for a collection URI (code 1) and a numeric row-id URI (code 2). fromCursor turns a
 * full-table row into a WorkOrder, deriving aliases and a Location from the stored coordinate
 * text. insert, bulkInsert, update and delete each call notifyChange on the request URI, insert
 * only when a row was added. That notification reaches the cursors registered in query.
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
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WorkOrderProvider extends ContentProvider {
	/**
	 * Set in onCreate. insert builds the row URIs it returns from this field rather than from the
	 * request URI.
	 */
	public static Uri contentUri = null;

	private static UriMatcher uriMatcher = null;
	private  SQLiteDatabase database = null;
	private  WorkOrdersDbHelper dbHelper = null;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Reads by fixed column position, so the cursor must carry the full table in its column order.
	 */
	public static WorkOrder fromCursor(Cursor cursor){
		WorkOrder result = new WorkOrder();
		result.id = cursor.getInt(0);
		result.workOrderId = cursor.getString(1);
		// orderId duplicates workOrderId, and street and address below duplicate address1; each
		// pair shares the same String reference.
		result.orderId = result.workOrderId;
		result.clientCode = cursor.getString(2);
		result.workOrderNumber = cursor.getString(3);
		result.status = cursor.getString(4);
		result.address1 = cursor.getString(6);
		result.street = result.address1;
		result.address = result.address1;
		result.address2 = cursor.getString(7);
		result.city = cursor.getString(8);
		result.state = cursor.getString(9);
		result.zip = cursor.getString(10);
		result.latitude = cursor.getString(12);
		result.longitude = cursor.getString(13);
		result.attribute6 = cursor.getString(20);
		result.attribute8 = cursor.getString(22);
		result.attribute9 = cursor.getString(23);
		result.attribute10 = cursor.getString(24);
		result.attribute11 = cursor.getString(25);
		result.attribute12 = cursor.getString(26);
		result.attribute13 = cursor.getString(27);
		result.info = cursor.getString(33);
		result.broker = cursor.getString(34);
		result.workOrderType = cursor.getString(35);
		result.instructions = cursor.getString(36);
		result.completeCount = cursor.getInt(38);
		result.surveyUrl = cursor.getString(39);
		// location is set only when both coordinates are non-empty and not both the exact
		// string "0". So "0","12.5" yields a location, "0","0" does not, but "0.0","0.0" does.
		// Non-numeric text makes parseDouble throw.
		if (!TextUtils.isEmpty(result.latitude) && !TextUtils.isEmpty(result.longitude) &&
			(result.latitude.compareTo("0") != 0 || result.longitude.compareTo("0") != 0)) {
			result.location = new Location("WorkOrdersDatabase");
			result.location.setLatitude(Double.parseDouble(result.latitude));
			result.location.setLongitude(Double.parseDouble(result.longitude));
			// mapLocation refers to the same Location object, so changing one changes the other.
			result.mapLocation = result.location;
		}
		// If either coordinate is empty, both are cleared: "" and "12.5" end as null and null, and
		// no location was set above.
		if (TextUtils.isEmpty(result.latitude) || TextUtils.isEmpty(result.longitude)) {
			result.latitude = null;
			result.longitude = null;
		}
		return result;
	}

    /**
     * With more than one row, all inserts run in a single transaction that is always marked
     * successful. Each row has its own try, so a rejected row is logged and skipped while the
     * others commit; three rows with the second failing return 2. A single row runs without a
     * transaction.
     */
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        if (values.length > 1) this.database.beginTransaction();
        for (ContentValues cv : values) {
            try {
                if (database.insertOrThrow("WORK_ORDERS", null, cv) != -1) count++;
            } catch (SQLException se) {
                Log.e("LanralorProviderWorkOrder",
                    "bulkInsert WorkOrder SQLException: "+se);
            }
        }
        if (values.length > 1) {
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
        // Observers are notified even when no row was inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (WorkOrderProvider.uriMatcher.match(uri)) {
			case 1:
				count = this.database.delete("WORK_ORDERS", selection, selectionArgs);
				break;
			case 2:
				// # matches digits only. Integer.valueOf then normalizes the id, so "0042" is
				// matched as "42", and a value beyond int range throws NumberFormatException.
				String rowId = uri.getPathSegments().get(1);
				count = this.database.delete("WORK_ORDERS",
											 "_id=?",
											 new String[] { Integer.valueOf(rowId)+"", });
				break;
			default:
				break;
		}
		// Sent on every call, including when nothing was deleted or the URI did not match.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	public String getType(Uri uri) {
		String mimeType = null;
		switch (WorkOrderProvider.uriMatcher.match(uri)) {
			case 1:
				mimeType = "vnd.lanralor.cursor.dir/workorder";
				break;
			case 2:
				mimeType = "vnd.lanralor.cursor.item/workorder";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return mimeType;
	}

	public Uri insert(Uri uri, ContentValues values) {
		long rowID = -1L;
		try {
			rowID = this.database.insertOrThrow("WORK_ORDERS", null, values);
		} catch (SQLException se) {
			Log.e("LanralorProviderWorkOrder", "insertWorkOrder SQLException: "+se);
		}

		// Only a positive row id counts as success. After a caught exception rowID is still -1, so
		// null is returned and no notification is sent.
		if (rowID > 0L) {
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(contentUri, rowID);
		}
		return null;
	}

	public boolean onCreate() {
		String authority = getContext().getPackageName() + ".customer.provider.workorders";
		contentUri = Uri.parse("content://" + authority + "/workorder");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "workorder", 1);
		uriMatcher.addURI(authority, "workorder/#", 2);

		this.dbHelper = new WorkOrdersDbHelper(
			getContext(),
			"LanralorWorkOrders.db",
			null,
			21
		);

		// An open failure is only logged; database stays null and onCreate still returns true.
		try {
			this.database = this.dbHelper.getWritableDatabase();
		} catch (SQLException se) {
			Log.e("LanralorProviderWorkOrder", "open SQLException: " + se);
		}
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String rowID = null;
		switch (WorkOrderProvider.uriMatcher.match(uri)) {
			case 2:
				rowID = uri.getPathSegments().get(1);
				break;
			default:
				break;
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("WORK_ORDERS");

		// Only code 2 sets rowID, which becomes _id=<digits> ANDed with any caller selection. A
		// null sortOrder is passed through, leaving SQLite's default order.
		if (!TextUtils.isEmpty(rowID)) {
			qb.appendWhere("_id=" + rowID);
        }
		Cursor c = qb.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);

		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Example: .../workorder/3 with selection "status=?" becomes "_id=3 AND status=?". A
	 * collection URI with a null selection updates every row.
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String selectionID = null;
		switch (WorkOrderProvider.uriMatcher.match(uri)) {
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

		int count = this.database.update("WORK_ORDERS", values, selection, selectionArgs);
		// The notification is sent even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
