/*
 * Builds the WORK_ORDERS table on a new database and brings older tables up to the current
 * columns. For versions 14 and below, onUpgrade drops and recreates the table. From 15 on, it runs
 * inside one transaction each step whose bound is at or above oldVersion. The version-19 step
 * rebuilds the table and copies the rows back. It then uses the stored context to read the current
 * user name from UserInfo and reassigns ad hoc work orders to that user.
 */
package com.lanralor.customer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates and migrates the WORK_ORDERS table. The CREATE statement in onCreate and the one in the
 * version-19 rebuild, with the steps after it, must give the same table: one serves fresh
 * installs, the other upgraded ones.
 */
class WorkOrdersDbHelper extends SQLiteOpenHelper {

    /**
     * Used only for the UserInfo lookup in the version-19 step.
     */
    private Context context;

    public WorkOrdersDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the database table
        try {
            // Only _id and workOrderId are required. Rows inserted without lastAction get
            // 'photos', and rows without unpublished get 0.
            db.execSQL("CREATE TABLE WORK_ORDERS ( _id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
                    + "workOrderId     \tVARCHAR NOT NULL, "
                    + "clientCode \t    VARCHAR, "
                    + "workOrderNumber \tVARCHAR, "
                    + "status \t\t    VARCHAR, "
                    + "invoiceNumber \t\tVARCHAR, "
                    + "address1 \t\t    VARCHAR, "
                    + "address2\t\t    VARCHAR, "
                    + "city\t\t    \tVARCHAR, "
                    + "state\t\t    \tVARCHAR, "
                    + "zip\t\t    \tVARCHAR, "
                    + "country\t    \tVARCHAR, "
                    + "gpsLatitude\t\tVARCHAR, "
                    + "gpsLongitude\t   \tVARCHAR, "
                    + "notes\t\t\t   \tVARCHAR, "
                    + "attribute1\t\t   \tVARCHAR, "
                    + "attribute2\t\t   \tVARCHAR, "
                    + "attribute3\t\t   \tVARCHAR, "
                    + "attribute4\t\t   \tVARCHAR, "
                    + "attribute5\t\t   \tVARCHAR, "
                    + "attribute6\t\t   \tVARCHAR, "
                    + "attribute7\t\t   \tVARCHAR, "
                    + "attribute8\t\t   \tVARCHAR, "
                    + "attribute9\t\t   \tVARCHAR, "
                    + "attribute10\t   \tVARCHAR, "
                    + "attribute11\t   \tVARCHAR, "
                    + "attribute12\t   \tVARCHAR, "
                    + "attribute13\t   \tVARCHAR, "
                    + "attribute14\t   \tVARCHAR, "
                    + "attribute15\t   \tVARCHAR, "
                    + "crew\t\t\t   \tVARCHAR, "
                    + "owningUser\t\t    VARCHAR, "
                    + "serviceSearch\t    VARCHAR, "
                    + "workOrderInfo\t    VARCHAR, "
                    + "broker\t\t\t    VARCHAR, "
                    + "lastAction         VARCHAR DEFAULT 'photos', " // new v17
                    + "instructions       VARCHAR, " // new v18
                    + "dueDate            VARCHAR, " // new v18
                    + "unpublished        INTEGER DEFAULT 0, "  // new v19
                    + "surveyUrl          VARCHAR)"  // new v21
            );

        } catch (SQLException e) {
            // Logged and not rethrown, so onCreate returns normally.
            Log.e("LanralorProviderWorkOrder", "onCreate SQLException: " + e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("LanralorProviderWorkOrder", "WorkOrderProvider Old Version: " + oldVersion);
        Log.d("LanralorProviderWorkOrder", "WorkOrderProvider New Version: " + newVersion);

        // Tables from version 14 or older are dropped rather than migrated, so all their work
        // orders are lost. The recreate runs outside any transaction.
        if (oldVersion <= 14) {
            db.execSQL("DROP TABLE IF EXISTS WORK_ORDERS");
            onCreate(db);
        } else {
            // version 15 or newer: migrate in place
            db.beginTransaction();
            try {
                // The checks are independent and in ascending order, so an old table passes
                // through every later step. From 16, for example, the steps for 16, 17, 18, 19 and
                // 20 run in turn; from 20, only the surveyUrl step runs.
                if (oldVersion <= 15) {
                    // Add new broker column
                    db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  broker VARCHAR;");
                }

                // Added with no default; lastAction gets DEFAULT 'photos' only from the version-19
                // rebuild.
                if (oldVersion <= 16) {
                    // Add last action to work order
                    db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  lastAction VARCHAR;");
                }

                if (oldVersion <= 17) {
                    db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  instructions VARCHAR;");
                    db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  dueDate VARCHAR;");
                }

                if (oldVersion <= 18) {
                    db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  unpublished INTEGER DEFAULT 0;");
                }

                if (oldVersion <= 19) {
                    // Renaming keeps the old rows for the copy that follows. The recreated table
                    // differs from the altered one by giving lastAction DEFAULT 'photos', which
                    // SQLite's ALTER TABLE cannot add to an existing column. The copy names _id
                    // explicitly, so row ids are kept. It also copies lastAction values as they
                    // are, so rows holding NULL stay NULL, and the default affects only later
                    // inserts. The recreated table has no surveyUrl column.
                    db.execSQL("ALTER TABLE WORK_ORDERS RENAME TO WORK_ORDERS_tmp;");

                    // recreate the table with the current schema
                    db.execSQL("CREATE TABLE WORK_ORDERS ( _id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
                            + "workOrderId     \tVARCHAR NOT NULL, "
                            + "clientCode \t    VARCHAR, "
                            + "workOrderNumber \tVARCHAR, "
                            + "status \t\t    VARCHAR, "
                            + "invoiceNumber \t\tVARCHAR, "
                            + "address1 \t\t    VARCHAR, "
                            + "address2\t\t    VARCHAR, "
                            + "city\t\t    \tVARCHAR, "
                            + "state\t\t    \tVARCHAR, "
                            + "zip\t\t    \tVARCHAR, "
                            + "country\t    \tVARCHAR, "
                            + "gpsLatitude\t\tVARCHAR, "
                            + "gpsLongitude\t   \tVARCHAR, "
                            + "notes\t\t\t   \tVARCHAR, "
                            + "attribute1\t\t   \tVARCHAR, "
                            + "attribute2\t\t   \tVARCHAR, "
                            + "attribute3\t\t   \tVARCHAR, "
                            + "attribute4\t\t   \tVARCHAR, "
                            + "attribute5\t\t   \tVARCHAR, "
                            + "attribute6\t\t   \tVARCHAR, "
                            + "attribute7\t\t   \tVARCHAR, "
                            + "attribute8\t\t   \tVARCHAR, "
                            + "attribute9\t\t   \tVARCHAR, "
                            + "attribute10\t   \tVARCHAR, "
                            + "attribute11\t   \tVARCHAR, "
                            + "attribute12\t   \tVARCHAR, "
                            + "attribute13\t   \tVARCHAR, "
                            + "attribute14\t   \tVARCHAR, "
                            + "attribute15\t   \tVARCHAR, "
                            + "crew\t\t\t   \tVARCHAR, "
                            + "owningUser\t\t    VARCHAR, "
                            + "serviceSearch\t    VARCHAR, "
                            + "workOrderInfo\t    VARCHAR, "
                            + "broker\t\t\t    VARCHAR, "
                            + "lastAction         VARCHAR DEFAULT 'photos', " // new v17
                            + "instructions       VARCHAR, " // new v18
                            + "dueDate            VARCHAR, " // new v18
                            + "unpublished        INTEGER DEFAULT 0)"  // new v19
                    );

                    // move all existing data to new, recreated table
                    db.execSQL("INSERT INTO WORK_ORDERS (_id, workOrderId, clientCode, workOrderNumber, status, invoiceNumber, "
                            + "address1, address2, city, state, zip, country, gpsLatitude, gpsLongitude, notes, "
                            + "attribute1, attribute2, attribute3, attribute4, attribute5, attribute6, attribute7, "
                            + "attribute8, attribute9, attribute10, attribute11, attribute12, attribute13, attribute14, "
                            + "attribute15, crew, owningUser, serviceSearch, workOrderInfo, broker, lastAction, instructions, dueDate, unpublished) "
                            + "SELECT _id, workOrderId, clientCode, workOrderNumber, status, invoiceNumber, "
                            + "address1, address2, city, state, zip, country, gpsLatitude, gpsLongitude, notes, "
                            + "attribute1, attribute2, attribute3, attribute4, attribute5, attribute6, attribute7, "
                            + "attribute8, attribute9, attribute10, attribute11, attribute12, attribute13, attribute14, "
                            + "attribute15, crew, owningUser, serviceSearch, workOrderInfo, broker, lastAction, instructions, dueDate, unpublished FROM WORK_ORDERS_tmp;");

                    // Dropped only after the copy. Any failure before this point is undone with
                    // the transaction, which leaves the original table in place.
                    db.execSQL("DROP TABLE WORK_ORDERS_tmp;");

                    // update owningUser on ad hoc work orders to match the current user
                    final String userName = UserInfo.getInstance(context).userName;
                    // When no user name is known, the step is skipped and owningUser is unchanged.
                    // Otherwise, every row whose status is exactly "Ad Hoc" gets the current user.
                    if (userName != null) {
                        ContentValues values = new ContentValues();
                        values.put("owningUser", userName);
                        final String whereClause = "status=?";
                        final String[] whereArgs = {"Ad Hoc"};
                        db.update("WORK_ORDERS", values, whereClause, whereArgs);
                    }
                }

                if (oldVersion <= 20) {
                    // Also runs for upgrades that just went through the rebuild, whose table lacks
                    // surveyUrl. It has to stay after the rebuild, because adding a column that
                    // already exists fails.
                    db.execSQL("ALTER TABLE WORK_ORDERS ADD COLUMN  surveyUrl VARCHAR;");
                }

                // Reached only when every step succeeded; endTransaction then commits all of them
                // together.
                db.setTransactionSuccessful();
                Log.i("LanralorProviderWorkOrder", "WorkOrderProvider database upgrade from version "
                        + oldVersion
                        + " to version "
                        + newVersion
                        + " successful!");
            } catch (Error e) {
                // SQLException is a RuntimeException, not an Error, so it skips this catch. The
                // finally block ends the unmarked transaction, rolling back every step of this
                // upgrade, and the exception leaves onUpgrade.
                Log.e("LanralorProviderWorkOrder",
                        "WorkOrderProvider database upgrade failed.  Old version: " + oldVersion +
                                " New version: " + newVersion +
                                ", Error: " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }
}
