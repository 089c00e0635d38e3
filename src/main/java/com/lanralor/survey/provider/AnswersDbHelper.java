/*
 * Defines and versions the SQLite ANSWERS table that AnswersProvider reads and writes. The
 * provider's call to getWritableDatabase runs onCreate for a new database file, and runs onUpgrade
 * when the stored version is older than the version passed to the constructor.
 */
package com.lanralor.survey.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class AnswersDbHelper extends SQLiteOpenHelper {
	
	public AnswersDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE ANSWERS ( " +
					"_id\t\t        INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +	
					"surveyTemplateId   VARCHAR NOT NULL , " +
					"surveyId   \t    VARCHAR NULL , " +
					"surveyAnswerJSON\tVARCHAR NOT NULL , " +
					"parentId           VARCHAR NOT NULL , " +
					"surveyUpdateUri    VARCHAR NULL,  " +
					"lastUpdateTime     INTEGER NOT NULL )"
					);
		}
		catch (SQLException e) {
			Log.e("PrvSurveyAnswersProvider", "onCreate SQLException: " + e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no rows: the table is dropped and then rebuilt empty by onCreate.
		db.execSQL("DROP TABLE IF EXISTS ANSWERS");
		onCreate(db);
	}
	
}
