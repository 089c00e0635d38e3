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

import com.lanralor.mobile.model.UploadVO;

/**
 * Content Provider to access the uploads databases for saving, getting, and deleting uploads and 
 * their information.
 * 
 */
public class UploadsProvider extends ContentProvider {

	private UploadsDatabaseHelper   dbHelper;
	private SQLiteDatabase          database;

	// used to access the provider using a content URI
	public static Uri contentUri;

	// used by the uriMatcher to return content URI that casted in the uriMatcher.addURI call
	private static final int UPLOADS = 1;
	private static final int UPLOADS_ID = 2;

	// used to get the results based on the UriMatcher's constants
	private static UriMatcher uriMatcher;
	
	/**
	 * Populate a UploadVO with data from a Cursor pointing to a row of data
	 * 
	 * @param cursor  cursor whose current record is used to populate the UploadVO
	 * @return  newly populated UploadVO
	 */
	public static UploadVO cursorToUpload(Cursor cursor) {
		// Columns are read strictly by position, so the cursor must be positioned on a row and
		// carry all 68 columns (positions 0-67) in exactly the table's order. A projection that
		// reorders or omits columns shifts every later field. A column added to the table needs a
		// matching line here at the same position.
		UploadVO upload = new UploadVO();
		int idx = 0;
		// columns are read by position, starting from column 0
		upload._id = cursor.getInt(idx++);                                            // pos 0
		upload.evidenceType = cursor.getString(idx++);                                // pos 1
		upload.gpsLatitude = cursor.getString(idx++);                                 // pos 2
		upload.gpsLongitude = cursor.getString(idx++);                                // pos 3
		upload.gpsTimestamp = cursor.getString(idx++);                                // pos 4
		upload.gpsAccuracy = cursor.getString(idx++);                                 // pos 5
		// Position 6 is read past, not stored. Removing this increment would shift every later
		// field by one column.
		idx++;  // skip unused column                                                 // pos 6
		upload.notes = cursor.getString(idx++);                                       // pos 7
		upload.key0 = cursor.getString(idx++);                                        // pos 8
		upload.key1 = cursor.getString(idx++);                                        // pos 9
		upload.key2 = cursor.getString(idx++);                                        // pos 10
		upload.key3 = cursor.getString(idx++);                                        // pos 11
		upload.key4 = cursor.getString(idx++);                                        // pos 12
		upload.key5 = cursor.getString(idx++);                                        // pos 13
		// Attributes 0 to 29 occupy positions 14 to 43, so attribute n is read from column n + 14.
		upload.setAttribute(0, cursor.getString(idx++));                              // pos 14
		upload.setAttribute(1, cursor.getString(idx++));                              // pos 15
		upload.setAttribute(2, cursor.getString(idx++));                              // pos 16
		upload.setAttribute(3, cursor.getString(idx++));                              // pos 17
		upload.setAttribute(4, cursor.getString(idx++));                              // pos 18
		upload.setAttribute(5, cursor.getString(idx++));                              // pos 19
		upload.setAttribute(6, cursor.getString(idx++));                              // pos 20
		upload.setAttribute(7, cursor.getString(idx++));                              // pos 21
		upload.setAttribute(8, cursor.getString(idx++));                              // pos 22
		upload.setAttribute(9, cursor.getString(idx++));                              // pos 23
		upload.setAttribute(10, cursor.getString(idx++));                             // pos 24
		upload.setAttribute(11, cursor.getString(idx++));                             // pos 25
		upload.setAttribute(12, cursor.getString(idx++));                             // pos 26
		upload.setAttribute(13, cursor.getString(idx++));                             // pos 27
		upload.setAttribute(14, cursor.getString(idx++));                             // pos 28
		upload.setAttribute(15, cursor.getString(idx++));                             // pos 29
		upload.setAttribute(16, cursor.getString(idx++));                             // pos 30
		upload.setAttribute(17, cursor.getString(idx++));                             // pos 31
		upload.setAttribute(18, cursor.getString(idx++));                             // pos 32
		upload.setAttribute(19, cursor.getString(idx++));                             // pos 33
		upload.setAttribute(20, cursor.getString(idx++));                             // pos 34
		upload.setAttribute(21, cursor.getString(idx++));                             // pos 35
		upload.setAttribute(22, cursor.getString(idx++));                             // pos 36
		upload.setAttribute(23, cursor.getString(idx++));                             // pos 37
		upload.setAttribute(24, cursor.getString(idx++));                             // pos 38
		upload.setAttribute(25, cursor.getString(idx++));                             // pos 39
		upload.setAttribute(26, cursor.getString(idx++));                             // pos 40
		upload.setAttribute(27, cursor.getString(idx++));                             // pos 41
		upload.setAttribute(28, cursor.getString(idx++));                             // pos 42
		upload.setAttribute(29, cursor.getString(idx++));                             // pos 43
		upload.createdBy = cursor.getString(idx++);                                   // pos 44
		upload.createdBySubUser = cursor.getString(idx++);                            // pos 45
		upload.securitySignature = cursor.getString(idx++);                           // pos 46
		upload.recNo = cursor.getInt(idx++);                                          // pos 47
		upload.email = cursor.getString(idx++);                                       // pos 48
		upload.password = cursor.getString(idx++);                                    // pos 49
		upload.locationDifference = cursor.getInt(idx++);                            // pos 50
		upload.failureCount = cursor.getInt(idx++);                            // pos 51
		upload.fileType = cursor.getString(idx++);                                    // pos 52
		upload.uploadStatus = cursor.getString(idx++);                                // pos 53
		upload.errorMsg = cursor.getString(idx++);                                    // pos 54
		upload.setUUID(cursor.getString(idx++));                                      // pos 55
		upload.parentId = cursor.getString(idx++);                                    // pos 56
		upload.dependencyId = cursor.getString(idx++);                                // pos 57
		upload.lanralorApiKey = cursor.getString(idx++);                                // pos 58
		upload.surveyTemplateId = cursor.getString(idx++);                            // pos 59
		upload.surveyQuestionId = cursor.getString(idx++);                            // pos 60
		upload.surveyAnswerJson = cursor.getString(idx++);                            // pos 61
		upload.oemCode = cursor.getString(idx++);                                     // pos 62
		upload.uploadUrl = cursor.getString(idx++);                                   // pos 63
		upload.filePath = cursor.getString(idx++);                                    // pos 64
		upload.bucketId = cursor.getString(idx++);                                    // pos 65
		upload.source = cursor.getString(idx++);                                      // pos 66
		upload.clientCode = cursor.getString(idx++);                                  // pos 67
	    return upload;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A non-null selection overrides the URI entirely, even a single-row URI, and no change
		// notification is sent in that case.
		int numRowsAffected = 0;
		// if a selection specified use it to delete, otherwise delete based on the URI
		if (selection != null) {
		    numRowsAffected = database.delete("UPLOADS", selection, selectionArgs);
		} else {
			switch (uriMatcher.match(uri)) {
			case UPLOADS:
				// The table URI with no selection deletes every row.
				numRowsAffected = 
				          database.delete("UPLOADS", null, null);
				break;
			case UPLOADS_ID:
				// Segment 1 is the row id. The "#" pattern guarantees digits, but an id beyond int
				// range makes Integer.valueOf throw NumberFormatException.
				String rowId = uri.getPathSegments().get(1);
				selection = "_id=?";
				selectionArgs = new String[]{
				      Integer.valueOf(rowId).toString()
				};
				numRowsAffected = database.delete("UPLOADS", selection,	selectionArgs);
				break;
			default:
				break;
			}

			// notify the observers that the data in the provider content URI changed
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return numRowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			contentType = "vnd.lanralor.cursor.dir/upload";
			break;
		case UPLOADS_ID:
			contentType = "vnd.lanralor.cursor.item/upload";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cValues) {
		long newId = -1;
		try {
			newId = this.database.insertOrThrow("UPLOADS", null, cValues);
		} catch(SQLException e) {
			// SQLException can occur if values don't match constraints in table.
			Log.e("PrvUploadsProvider", "insert Upload SQLException: " + e);
		}
		Uri rowUri = null;
        // Observers are notified with the new row's URI only when the insert succeeded; on failure
        // null is returned and nothing is notified.
        if (newId > 0) {
               rowUri = ContentUris.withAppendedId(contentUri, newId);
               getContext().getContentResolver().notifyChange(rowUri, null);
        }
        return rowUri;
	}

	/**
	 * Sets up the content URI, the URI matcher and the database.
	 */
	@Override
	public boolean onCreate() {
		// construct the URI for the provider
		String uriString =
		      "content://" + getContext().getPackageName() +	".provider.uploads" + "/" + "upload";
		contentUri = Uri.parse(uriString);

		// create a UriMatcher and add our new URI pattern,
		// so we can identify the URIs our table supports
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(getContext().getPackageName() + ".provider.uploads", "upload", UPLOADS);
		uriMatcher.addURI(getContext().getPackageName() + ".provider.uploads", "upload/#", UPLOADS_ID);
		
		// 44 is the schema version handed to the helper. Changing the column layout affects the
		// positional reads in cursorToUpload.
		this.dbHelper = new UploadsDatabaseHelper(getContext(), 
		                                              "LanralorUploads.db", 
		                                              null, 
		                                              44);
		try {
			// If opening fails, the error is only logged, database stays null, and onCreate still
			// reports success.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.e("PrvUploadsProvider", "open SQLException: " + e);
		}
		return true;
	}

	/**
	 * Run a query on the upload table.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String uploadID = null;
		// Every URI other than "upload/#", including unmatched ones, queries the whole table.
		switch (uriMatcher.match(uri)) {
			case UPLOADS_ID:
				uploadID = uri.getPathSegments().get(1);
				break;
			default:
				// no ID supplied so return a Cursor over all rows
				break;
		}

		// use a SQLiteQueryBuilder to perform the query for us
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables("UPLOADS");

		if (!TextUtils.isEmpty(uploadID)) {
			// limit query to one row at most:
			sqlBuilder.appendWhere("_id=" + uploadID);
		}
		Cursor cursor = sqlBuilder.query(database, 
		                                 projection, 
		                                 selection,
		                                 selectionArgs, 
		                                 null,
		                                 null, 
		                                 sortOrder);
		// make sure the data on the URI is updated
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String uploadID = null;
		switch (uriMatcher.match(uri)) {
			case UPLOADS_ID:
				uploadID = uri.getPathSegments().get(1);
				break;
			default:
				// no ID supplied so only the given selection applies
				break;
		}
		String idSelection = null;
		if (!TextUtils.isEmpty(uploadID)) {
			idSelection = "_id=" + uploadID;
		}
		// The id condition is ANDed in front of the caller's selection, kept in parentheses so an OR
		// in it stays within the row. For example, "upload/12" with "uploadStatus=?" gives
		// "_id=12 AND (uploadStatus=?)". With no id and a null selection, every row is updated.
		if (selection != null) {
			if (idSelection != null) {
				selection = idSelection + " AND (" + selection + ")";
			}
		} else {
			selection = idSelection;
		}
		int numUpdated = database.update("UPLOADS", values, selection,	selectionArgs);
		// Observers of the given URI are notified even when no row was updated.
		getContext().getContentResolver().notifyChange(uri, null);
        return numUpdated;
	}
}
