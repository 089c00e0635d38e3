/*
 * Exposes the ANSWERS table as a content provider. onCreate must run first, because it builds the
 * static contentUri and uriMatcher from the package name and opens the single writable database
 * that every operation shares. Match code 1 addresses the whole table. Match code 2 addresses one
 * row, whose _id is the second path segment.
 */
package com.lanralor.survey.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class AnswersProvider extends ContentProvider {

	private static UriMatcher uriMatcher;
	private AnswersDbHelper dbHelper;
	private SQLiteDatabase database;
	public static Uri contentUri;
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Rows are inserted one at a time with no transaction. A row that fails is logged and
		// skipped, so the count covers only stored rows, e.g. 2 when one of 3 fails.
		int done = 0;
		for (ContentValues cv : values) {
			try {
				database.insertOrThrow("ANSWERS", null, cv);
				done++;
			} 
			catch (SQLException e) {
				Log.e("PrvSurveyAnswersProvider", "bulkInsert survey SQLException: " + e);
			}
		}
		return done;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// An unmatched URI deletes nothing and returns 0. For a row URI, the caller's selection is
		// replaced by the id from the path rather than combined with it.
		switch (uriMatcher.match(uri)) {
		case 1:
			count = database.delete("ANSWERS", selection, selectionArgs);
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			selection = "_id=?";
			selectionArgs = new String[] { new Integer(id).toString() };
			count = database.delete("ANSWERS", selection, selectionArgs);
		}		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			contentType = "vnd.lanralor.cursor.dir/service";
			break;
		case 2:
			contentType = "vnd.lanralor.cursor.item/service";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		long newID = -1;
		try {
			newID = database.insertOrThrow("ANSWERS", null, cv);
		} 
		catch (SQLException e) {
			Log.e("PrvSurveyAnswersProvider", "insert answers SQLException: " + e);
		}
		// newID stays -1 when insertOrThrow fails, so a failed insert returns null instead of a
		// row URI.
		if (newID > 0) {
			return ContentUris.withAppendedId(contentUri, newID);
		}
		return null;
	}

	@Override
	public boolean onCreate() {

		String authority = getContext().getPackageName() + ".provider.answers";
		contentUri = Uri.parse("content://" + authority + "/answer");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "answer", 1);
		uriMatcher.addURI(authority, "answer/#", 2);
		dbHelper = new AnswersDbHelper(getContext(), "LanralorSurveyAnswers.db", null, 12);
		try {
			database = dbHelper.getWritableDatabase();
		} 
		catch (SQLException e) {
			Log.e("PrvSurveyAnswersProvider", "open SQLException: " + e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = null;
		switch (uriMatcher.match(uri)) {
		case 2:
			id = uri.getPathSegments().get(1);
		}
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("ANSWERS");
        // Only a row URI yields an id. The builder ANDs this fixed WHERE term with the caller's
        // selection.
        if (!TextUtils.isEmpty(id)) {
        	builder.appendWhere("_id=" + id);
        }
        // Without a caller's sort order, rows come in _id order.
        if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id";
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of this URI hear of later changes, such as the notifyChange in update.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String where;
		String id = null;
		switch (uriMatcher.match(uri)) {
		case 2:
			id = uri.getPathSegments().get(1);
		}
		if (!TextUtils.isEmpty(id)) {
			where = "_id=" + id;
		}
		else {
			where = null;
		}
		// For answer/5 with selection parentId=?, the WHERE becomes _id=5 AND parentId=?. With no
		// selection it is just _id=5. For the whole-table URI, the caller's selection is used
		// unchanged.
		if (selection != null) {
			if (where != null) {
				selection = where + " AND " + selection;
			}
		}
		else {
			selection = where;
		}
		int count = database.update("ANSWERS", values, selection, selectionArgs);
		Context context = getContext();
		context.getContentResolver().notifyChange(uri, null);
		return count;
	}

}
