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

/**
 * Serves the WORK_ORDERS table. URI code 1 is all rows and 2 is one row by _id; there is no
 * distinct route.
 */
public class WorkOrderProvider extends ContentProvider {
	public static Uri contentUri = null;

	private static UriMatcher uriMatcher = null;
	private  SQLiteDatabase database = null;
	private  WorkOrdersDbHelper dbHelper = null;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Reads by fixed column position: jsTypeSlug is column 1, surveyId column 2 and lanralorId
	 * column 3. Column 32 is never read. The cursor must carry the full table in its column order.
	 */
	public static WorkOrder fromCursor(Cursor cursor){
		WorkOrder result = new WorkOrder();
		result._id = cursor.getInt(0);
		result.lanralorId = cursor.getString(3);
		result.jsTypeSlug = cursor.getString(1);
		result.buildingId = cursor.getString(4);
		result.formNumber = cursor.getString(5);
		result.modifiedByUserId = cursor.getString(6);
		result.modifiedDatetime = cursor.getString(7);
		result.modifiedTimezoneOffsetSec = cursor.getString(8);
		result.createdBy = cursor.getString(9);
		result.createdBySubUser = cursor.getString(10);
		result.createdDatetime = cursor.getString(11);
		result.startLatitude = cursor.getString(12);
		result.startLongitude = cursor.getString(13);
		result.modifiedDate = cursor.getString(14);
		result.createdTimezoneOffsetSec = cursor.getString(15);
		result.clientCreated = cursor.getString(16);
		result.startDate = cursor.getString(17);
		result.completedDate = cursor.getString(18);
		result.buildingAddressText = cursor.getString(19);
		result.buildingAddressCountry = cursor.getString(20);
		result.buildingAddressState = cursor.getString(21);
		result.buildingAddressCity = cursor.getString(22);
		result.nameText = cursor.getString(23);
		result.roleLyingToText = cursor.getString(24);
		result.roleBuyingText = cursor.getString(25);
		result.roleBuilderText = cursor.getString(26);
		result.roleGcSuperText = cursor.getString(27);
		result.roleCallerText = cursor.getString(28);
		result.permitDocumentNumberText = cursor.getString(29);
		result.descriptionText = cursor.getString(30);
		result.parentWorkOrdersList = cursor.getString(31);
		result.stateId = cursor.getString(33);
		result.jsTypeId = cursor.getString(34);
		result.jsTypeName = cursor.getString(35);
		result.jsTypeProjectId = cursor.getString(36);
		result.jsTypeProjectName = cursor.getString(37);
		result.cachedCount = cursor.getInt(38);
		result.surveyId = cursor.getString(2);
		// startLocation is set only when both coordinates are non-empty and not both the exact
		// string "0". So "0","12.5" yields a location, "0","0" does not, but "0.0","0.0" does.
		// Non-numeric text makes parseDouble throw.
		if (!TextUtils.isEmpty(result.startLatitude) && !TextUtils.isEmpty(result.startLongitude) &&
			(result.startLatitude.compareTo("0") != 0 || result.startLongitude.compareTo("0") != 0)) {
			result.startLocation = new Location("WorkOrdersDatabase");
			result.startLocation.setLatitude(Double.parseDouble(result.startLatitude));
			result.startLocation.setLongitude(Double.parseDouble(result.startLongitude));
		}
		// Runs after the location test. If either coordinate is empty, both become null, e.g.
		// "12.5","" gives null, null.
		if (TextUtils.isEmpty(result.startLatitude) || TextUtils.isEmpty(result.startLongitude)) {
			result.startLatitude = null;
			result.startLongitude = null;
		}
		return result;
	}

    /**
     * With more than one row, all inserts share one transaction. Each SQLException is caught
     * inside the loop, so the transaction is still committed with the rows that succeeded, and
     * count reports only those rows.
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
        // Observers are notified even when nothing was inserted.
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
				// The # pattern only guarantees digits; an id above 2147483647 makes
				// Integer.valueOf throw NumberFormatException.
				String taskId = uri.getPathSegments().get(1);
				count = this.database.delete("WORK_ORDERS",
											 "_id=?",
											 new String[] { Integer.valueOf(taskId)+"", });
				break;
			default:
				break;
		}
		// Observers for the given URI are notified even when count is 0.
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

		// Row ids start at 1, so a failed insert, which leaves -1, returns null without a
		// notification.
		if (rowID > 0L) {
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
			20
		);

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

		if (!TextUtils.isEmpty(rowID)) {
			qb.appendWhere("_id=" + rowID);
        }
		// There is no default order. A null sortOrder leaves row order to SQLite.
		Cursor c = qb.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);

		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Same merging as ServiceProvider: "workorder/7" with "a=?" gives "_id=7 AND a=?". With
	 * neither an id nor a selection, every row is updated.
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

		return this.database.update("WORK_ORDERS", values, selection, selectionArgs);
	}

}
