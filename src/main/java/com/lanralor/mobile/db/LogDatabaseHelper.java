/*
 * Keeps an SQLite table named LOG that stores one row per recorded event, with an auto-numbered
 * _id and text columns for user, work order number, event time and description. The event time
 * goes in a VARCHAR column, so it is kept as text. Any change of version rebuilds the table empty.
 */
package com.lanralor.mobile.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class LogDatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Constructor -- calls the super constructor.
     */
    public LogDatabaseHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version ) 
    {
        super(context, name, factory, version);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        try 
        {
            db.execSQL( "CREATE TABLE LOG ( _id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , user     \t\t\tVARCHAR , workOrderNumber \tVARCHAR  , eventTimeMillis \tVARCHAR, eventDescr \t\tVARCHAR )" );
        } 
        catch (SQLException ex) 
        {
            // A failed CREATE is only logged, so opening the database goes on without the LOG
            // table.
            Log.e( "LanralorLogProvider", "onCreate SQLException: " + ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Drop the table and build it again from scratch.
        db.execSQL( "DROP TABLE IF EXISTS LOG" );
        // No migration is done, so every stored event is lost on any upgrade.
        onCreate(db);
    }
    
}
