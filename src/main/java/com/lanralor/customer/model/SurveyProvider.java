/*
 * Content provider over the SURVEYS table of LanralorMobileSurveys.db. onCreate builds the static
 * content URI and a matcher for the collection (1), a numeric id (2) and a distinct query (3).
 * query, delete and getType route on those codes.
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

public class SurveyProvider extends ContentProvider {
    public static Uri contentUri = null;
    private static UriMatcher uriMatcher = null;
    private SQLiteDatabase database = null;
    private SurveysDbHelper dbHelper = null;

    /**
     * No transaction wraps the loop, so each row commits on its own. A row that throws is logged
     * and skipped, and the loop continues; for example, three rows with the second rejected return
     * 2.
     */
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        int count = 0;
        for (ContentValues values : valuesArray) {
            try {
                if (database.insertOrThrow("SURVEYS", null, values) != -1) count++;
            } catch (SQLException se) {
                Log.e("PrvSurveyProvider", "bulkInsert survey SQLException: " + se);
            }
        }
        return count;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = this.database.delete("SURVEYS", selection, selectionArgs);
                break;
            case 2:
                // The id segment is passed through unparsed; the # pattern guarantees it is
                // digits.
                count = this.database.delete("SURVEYS", "_id=?", new String[]{uri.getPathSegments().get(1)});
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Only the collection and single-id URIs have a type; distinct and unmatched URIs throw
     * IllegalArgumentException.
     */
    public String getType(Uri uri) {
        String mimeType = "";
        switch (uriMatcher.match(uri)) {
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
            rowID = this.database.insertOrThrow("SURVEYS", null, values);
        } catch (SQLException se) {
            Log.e("PrvSurveyProvider", "insert survey SQLException: " + se);
        }
        // A row id of 0 or below, including the -1 left after a caught exception, yields null
        // instead of a URI.
        if (rowID > 0L) {
            return ContentUris.withAppendedId(contentUri, rowID);
        }
        return null;
    }

    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".customer.provider.surveys";
        contentUri = Uri.parse("content://" + authority + "/survey");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "survey", 1);
        uriMatcher.addURI(authority, "survey/#", 2);
        uriMatcher.addURI(authority, "survey/distinct", 3);

        dbHelper = new SurveysDbHelper(getContext(), "LanralorMobileSurveys.db", null, 3);

        // If opening fails, the error is logged, database stays null, and onCreate still returns
        // true.
        try {
            this.database = this.dbHelper.getWritableDatabase();
        } catch (SQLException se) {
            Log.e("PrvSurveyProvider", "open SQLException: " + se);
        }
        return true;
    }

    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("SURVEYS");
        String rowID = null;
        switch (uriMatcher.match(uri)) {
            case 2:
                rowID = uri.getPathSegments().get(1);
                break;
            case 3:
                qb.setDistinct(true);
                break;
            default:
                break;
        }

        // rowID, set only for code 2, is appended as _id=<digits> and ANDed with the caller's
        // selection.
        if (!TextUtils.isEmpty(rowID)) {
            qb.appendWhere("_id=" + rowID);
        }

        // The caller's sortOrder is not used; rows always come ordered by surveyName.
        String orderBy = "surveyName";
        Cursor c = qb.query(this.database, columns, selection, selectionArgs, null, null, orderBy);
        // Ties the cursor to uri, so changes notified on that URI reach the cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
