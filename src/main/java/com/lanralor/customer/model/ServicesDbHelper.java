/*
 * Defines and migrates the SERVICES table, one row per service linked to a work order through
 * workOrderId and workOrderNumber. SQLiteOpenHelper calls onCreate when the database is new and
 * onUpgrade when the stored version is lower than the one given to the constructor. The two paths
 * must end with the same columns.
 */
package com.lanralor.customer.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ServicesDbHelper extends SQLiteOpenHelper {

    public ServicesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the database table
        try {

            // Only workOrderId, workOrderNumber, serviceId and serviceName are NOT NULL, so an
            // insert missing any of them fails. The instructions column is the one the version-9
            // upgrade adds, so fresh and upgraded databases match.
            db.execSQL("CREATE TABLE SERVICES ( _id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                    + "workOrderId \t    VARCHAR NOT NULL , "
                    + "workOrderNumber \tVARCHAR NOT NULL , "
                    + "serviceId  \t\tVARCHAR NOT NULL , "
                    + "serviceName        VARCHAR NOT NULL , "
                    + "status\t\t\t \tVARCHAR , "
                    + "notes\t\t\t \tVARCHAR , "
                    + "attribute1\t\t \tVARCHAR , "
                    + "attribute2\t\t \tVARCHAR , "
                    + "attribute3\t\t \tVARCHAR , "
                    + "attribute4\t\t \tVARCHAR , "
                    + "attribute5\t\t \tVARCHAR , "
                    + "attribute6\t\t \tVARCHAR , "
                    + "attribute7\t\t \tVARCHAR , "
                    + "attribute8\t\t \tVARCHAR , "
                    + "attribute9\t\t \tVARCHAR , "
                    + "attribute10\t \tVARCHAR , "
                    + "attribute11\t \tVARCHAR , "
                    + "attribute12\t \tVARCHAR , "
                    + "attribute13\t \tVARCHAR , "
                    + "attribute14\t \tVARCHAR , "
                    + "attribute15\t \tVARCHAR , "
                    + "owningUser\t\t    VARCHAR ,"
                    + "surveyTemplateId\tVARCHAR ,"
                    + "surveyComplete\t\tINTEGER DEFAULT 0 , "
                    + "instructions\t\tVARCHAR " + // new v9
                    ")");

        } catch (SQLException e) {
            // The error is logged and not rethrown, so onCreate returns normally.
            Log.e("LanralorServiceProvider", "onCreate SQLException: " + e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("LanralorServiceProvider", "ServiceProvider Old Version: " + oldVersion);
        Log.d("LanralorServiceProvider", "ServiceProvider New Version: " + newVersion);

        db.beginTransaction();
        try {
            // This step checks only oldVersion, so any database at version 8 or below gets the
            // instructions column. For example, an upgrade from 7 to 9 runs it once, and one from
            // 9 to 10 skips it.
            if (oldVersion <= 8) {
                // Add new instructions column
                db.execSQL("ALTER TABLE SERVICES ADD COLUMN  instructions VARCHAR;");
            }
            // Marking success is what makes endTransaction commit the ALTER; if execSQL throws,
            // this line is skipped and the change is rolled back.
            db.setTransactionSuccessful();
            Log.i("LanralorServiceProvider", "ServiceProvider database upgrade from version "
                    + oldVersion + " to version "
                    + newVersion + " successful!");
        } catch (Error e) {
            // Only Error subclasses land here. SQLException is a RuntimeException, so it leaves
            // onUpgrade after the finally block ends the transaction unmarked, which rolls it
            // back.
            Log.e("LanralorServiceProvider",
                    "ServiceProvider database upgrade failed.  Old version: " + oldVersion +
                            " New version: " + newVersion +
                            ", Error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
