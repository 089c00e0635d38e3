package com.lanralor.mobile.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Params are upload _id values; with none, every row whose uploadStatus is UPLOAD_COMPLETE is
 * purged.
 */
public class PurgeUploadsTask extends AsyncTask<Long, Void, Void> {
	private Context context;
	private int uploadRows = 0;
	private int mediaRows= 0;
	private PurgeListener listener = null;

	public PurgeUploadsTask(Context context, boolean debugFlag) {
		this.context = context;
	}
	
	/*
	 * Deletes the given uploads (or all completed uploads when none are given)
	 * together with their media records, then removes orphan pictures on disk. 
	 */
	protected Void purgeUploads(Long ...args) {
		long purgeTime = System.currentTimeMillis();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		
		String[] projection = {"_id","recNo"};

		ArrayList<String> selectionList = new ArrayList<String>();
		ArrayList<String[]>  selectionArgsList = new ArrayList<String[]>();
		if (args == null || args.length <=0 ) {
			// Conditionally Purge on Complete
			cursor = resolver.query(UploadsProvider.contentUri,projection,
				"uploadStatus=?",new String[] {"UPLOAD_COMPLETE"}, null);
			// The array is sized from the cursor count, and the loop reads _id (column 0) of each
			// completed row.
			Long queryArgs[] = new Long[cursor.getCount()];
			for(int i = 0; i < queryArgs.length; i++) {
				cursor.moveToNext(); // moving from a presumably negative index
				queryArgs[i] = cursor.getLong(0);
			}
			// Rewound to before the first row so a single batch can reuse this cursor instead of
			// querying again.
			cursor.moveToPosition(-1); // moving to the before first, so cursor can be reused
			// Each entry of selectionList is appended to a column name; selectionArgsList holds
			// its arguments at the same index.
			DbUtils.buildInClauses(queryArgs, selectionList, selectionArgsList);
			// Only a single batch reuses the cursor; with none or several it is closed here.
			if (selectionList.size() != 1) cursor.close();
		} else {
			DbUtils.buildInClauses(args, selectionList, selectionArgsList);
		}
		
		// logs the number of selection batches
		Log.d("PurgeUploadsTask","selectionList.size()" + selectionList.size());

		ArrayList<String> mediaSelectionList = new ArrayList<String>();
		ArrayList<String[]> mediaSelectionArgsList = new ArrayList<String[]>();
		for(int i = 0; i < selectionList.size(); i++) {
			String selection = selectionList.get(i);
			String[] selectionArgs = selectionArgsList.get(i);

			// rereading existing uploads from database
			// to make sure the process is idempotent and any new
			// uploads aren't included in the deletes when the
			// query is cued on 'in' clause with status = complete
			if (selectionList.size() > 1 || cursor == null || cursor.isClosed()  ) {
				cursor = resolver.query(UploadsProvider.contentUri,projection,
						"_id"+selection,selectionArgs, null);
			}
			// recNo (column 1) values are collected as strings and later used as MediaStore _id
			// arguments.
			String[] mediaQueryArgs = new String[cursor.getCount()];
			for(int row = 0; row < cursor.getCount(); row++) {
				cursor.moveToNext(); // moving from a presumably negative index
				mediaQueryArgs[row] = cursor.getString(1);
			}
			// The media delete reuses this batch's selection fragment with recNo values, so both
			// lists keep one entry per batch in the same order.
			mediaSelectionList.add(selection); 
			mediaSelectionArgsList.add(mediaQueryArgs);
			cursor.close();

			// Upload rows of each batch are deleted before any media row is removed.
			uploadRows += resolver.delete(UploadsProvider.contentUri,"_id"+selection,selectionArgs);
			resolver.notifyChange(UploadsProvider.contentUri, null);
		}
		long queryTime = System.currentTimeMillis();
		// Media rows are deleted only after all upload batches are done.
		for (int i = 0; i < mediaSelectionList.size(); i++) {
			mediaRows += resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					MediaStore.MediaColumns._ID + mediaSelectionList.get(i), mediaSelectionArgsList.get(i));
		}
		Log.d("PurgeUploadsTask","delete query time: " + Long.toString(System.currentTimeMillis() - queryTime) 
				+ "media rows affected: " + mediaRows + "upload rows affected: " + uploadRows);
		resolver.notifyChange(UploadsProvider.contentUri, null);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String oemCode = preferences.getString(ConfigKey.oem_code.toString(), null);
		// Runs after the deletes so files of the removed uploads no longer match any filePath and
		// count as orphans.
		purgeFiles(resolver,oemCode);
		Log.d("PurgeUploadsTask","Purge Time: " + (System.currentTimeMillis()-purgeTime));
		return null;
	}
	
	/**
	 * Deletes every file in the oem directory whose absolute path is not the filePath of a
	 * remaining upload row, then broadcasts MEDIA_MOUNTED for that directory. When reading the rows
	 * fails, neither is done.
	 */
	protected void purgeFiles(ContentResolver resolver, String oemCode) {
		//Read uploads and file system and remove orphan pictures
    	HashMap<String,Boolean> dbFiles = new HashMap<String,Boolean>();
		String[] projection = {"filePath"};
		Cursor cursor = resolver.query(UploadsProvider.contentUri,projection,null,null,null);
		// On a read failure the error is logged and no file is deleted, since the set of kept
		// files is incomplete; the cursor is still closed in the finally block.
		if (cursor != null && cursor.moveToFirst() == true) {
			try {
			do {
				dbFiles.put(cursor.getString(0),true);
			}  while (cursor.moveToNext() == true);
			} catch (Exception e) {
				DbLogger.addLog(resolver, "PurgeFilesTask Exception ERROR: "+e.getMessage());
				return;
			} finally {
				// closing cursor per Android API
				cursor.close();
			} 
		}
		File oemDir = new File(Environment.getExternalStorageDirectory()
			+ File.separator + oemCode);
		
		File[] oemFiles = oemDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable; then nothing is
		// deleted.
		if (oemFiles != null) {
			for (File f : oemFiles) {
				if (!dbFiles.containsKey(f.getAbsolutePath())) {
					f.delete();
				} 
			}
		}

        Uri uri = Uri.parse("file://"+ Environment.getExternalStorageDirectory()
            	+ File.separator + oemCode);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED , uri));
	}

	
	protected void notifyFinished(Void result) {
		if (listener != null) {
			listener.onPurgeDone();
		}
	}
	
	// boiler plate code for AsyncTask
	protected Void doInBackground(Long ...args) {
		return purgeUploads(args);
	}
	
	protected void onPostExecute(Void result) {
		notifyFinished(result);
	}
	
}
