/*
 * Creates and migrates the SQLite table UPLOADS, which holds one row per queued upload: GPS
 * fields, status, key and attribute columns, file and survey data, and a failureCount that starts
 * at 0. Upgrades from version 40 or lower drop the table and rebuild it. Upgrades from later
 * versions keep the rows and add, inside one transaction, only the columns that version lacks.
 */
package com.lanralor.mobile.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class UploadsDatabaseHelper extends SQLiteOpenHelper
{
    
    /**
     * Constructor -- calls the super constructor.
     */
    public UploadsDatabaseHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version ) 
    {
        super(context, name, factory, version);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        try 
        {
            // The CREATE already lists bucketId, source and clientCode, so a new table matches one
            // brought up to date by the ALTER steps below.
            db.execSQL( "CREATE TABLE UPLOADS ( _id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , evidenceType       VARCHAR , gpsLatitude   \t\tVARCHAR , gpsLongitude   \tVARCHAR , gpsTimestamp   \tVARCHAR , gpsAccuracy   \t\tVARCHAR , status\t   \t\t\tVARCHAR , notes\t   \t\t\tVARCHAR , key0\t   \t\t\tVARCHAR , key1\t   \t\t\tVARCHAR , key2\t   \t\t\tVARCHAR , key3\t   \t\t\tVARCHAR , key4\t   \t\t\tVARCHAR , key5\t   \t\t\tVARCHAR , attribute1\t\t\tVARCHAR , attribute2\t\t\tVARCHAR , attribute3\t\t\tVARCHAR , attribute4\t\t\tVARCHAR , attribute5\t\t\tVARCHAR , attribute6\t\t\tVARCHAR , attribute7\t\t\tVARCHAR , attribute8\t\t\tVARCHAR , attribute9\t\t\tVARCHAR , attribute10\t\tVARCHAR , attribute11\t\tVARCHAR , attribute12\t\tVARCHAR , attribute13\t\tVARCHAR , attribute14\t\tVARCHAR , attribute15\t\tVARCHAR , attribute16\t\tVARCHAR , attribute17\t\tVARCHAR , attribute18\t\tVARCHAR , attribute19\t\tVARCHAR , attribute20\t\tVARCHAR , attribute21\t\tVARCHAR , attribute22\t\tVARCHAR , attribute23\t\tVARCHAR , attribute24\t\tVARCHAR , attribute25\t\tVARCHAR , attribute26\t\tVARCHAR , attribute27\t\tVARCHAR , attribute28\t\tVARCHAR , attribute29\t\tVARCHAR , attribute30\t\tVARCHAR , createdBy          VARCHAR , createdBySubUser   VARCHAR , securitySignature  VARCHAR , recNo \t\t\t\tINTEGER , email \t\t\t\tVARCHAR , password\t\t\tVARCHAR , locationDifference\tINTEGER , failureCount   \tINTEGER DEFAULT 0, fileType\t\t    VARCHAR , uploadStatus\t\tVARCHAR , errorMsg\t\t    VARCHAR , uuid\t\t\t    VARCHAR , parentId\t\t    VARCHAR , dependencyId\t    VARCHAR , lanralorApiKey\t\tVARCHAR , surveyTemplateId   VARCHAR , surveyQuestionId   VARCHAR , surveyAnswerJSON   VARCHAR , oemCode  \t\t\tVARCHAR , lanralorUploadUrl   \tVARCHAR , filePath   \t\tVARCHAR , bucketId   \t\tVARCHAR , source   \t\t\tVARCHAR , clientCode         VARCHAR )" );
        } 
        catch (SQLException ex) 
        {
            Log.e( "PrvUploadsProvider", "onCreate SQLException: " + ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Log.d( "PrvUploadsProvider", "UploadsProvider Old Version: " + oldVersion );
        Log.d( "PrvUploadsProvider", "UploadsProvider New Version: " + newVersion );

        // Versions up to 40 are rebuilt from scratch.
        if ( oldVersion <= 40 )
        {
            db.execSQL( "DROP TABLE IF EXISTS UPLOADS" );
            // Every stored upload row is lost in this branch.
            onCreate(db);
        }
        else
        {
            // The transaction lets the ALTER steps below commit together or not at all.
            db.beginTransaction();
            
            try
            {
                // Add each column that is missing in the old version.
                if ( oldVersion <= 41 )
                    db.execSQL( "ALTER TABLE UPLOADS ADD COLUMN  bucketId VARCHAR;" );
                // The checks are not exclusive, so each older version gets every later column. For
                // example, old version 42 skips bucketId but adds source and clientCode. Version
                // 44 or higher adds nothing and commits an empty transaction.
                if ( oldVersion <= 42 )
                    db.execSQL( "ALTER TABLE UPLOADS ADD COLUMN  source VARCHAR;" );
                if ( oldVersion <= 43 )
                    db.execSQL( "ALTER TABLE UPLOADS ADD COLUMN clientCode VARCHAR;" );
                
                // If an ALTER throws before this line, the transaction is never marked successful.
                db.setTransactionSuccessful();
                
                Log.i( "PrvUploadsProvider", "UploadsPrivider database upgrade from version " + oldVersion + " to version " + newVersion + " successful!" );
            }
            catch( Error e )
            {
                Log.e( "PrvUploadsProvider", "UploadsPrivider database upgrade failed.  Old version: " + oldVersion + " New version: " + newVersion + ", Error: " + e.getMessage() );
            }
            finally
            {
                // endTransaction commits only when setTransactionSuccessful has run, and rolls
                // back otherwise.
                db.endTransaction();
            }
        }
    }
    
}
