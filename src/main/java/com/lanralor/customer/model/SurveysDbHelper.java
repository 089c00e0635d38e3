/*
 * Keeps survey templates in the SURVEYS table, one row per template holding its id, name and JSON
 * text, with all three required.
 */
package com.lanralor.customer.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class SurveysDbHelper extends SQLiteOpenHelper {

    public SurveysDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the database table
        try {

            db.execSQL("CREATE TABLE SURVEYS ( _id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                    + "surveyTemplateId \tVARCHAR NOT NULL , "
                    + "surveyName  \t\tVARCHAR NOT NULL , "
                    + "surveyJSON  \t\tVARCHAR NOT NULL "
                    + ")");

        } catch (SQLException e) {
            // Logged and not rethrown, so onCreate returns normally.
            Log.e("PrvSurveyProvider", "onCreate SQLException: " + e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so every stored template is
        // gone after an upgrade.
        db.execSQL("DROP TABLE IF EXISTS SURVEYS");
        onCreate(db);
    }
}
