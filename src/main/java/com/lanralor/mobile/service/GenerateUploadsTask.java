/*
 * Fills the uploads table with synthetic debug rows to measure performance. Each UploadEntry
 * passed to execute becomes one group. A template row is copied from the first existing upload, or
 * built fresh with a dummy image and the configured key and URL. It is then tagged with debug
 * values and the entry's status and written in one bulk insert. The work runs in doInBackground,
 * while progress and completion reach the UploadsGenerationListener through onProgressUpdate and
 * onPostExecute on the UI thread.
 */
package com.lanralor.mobile.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Entities are generated in a separate thread in groups of specified length,
 * with each group being inserted into the database at once. This routine also 
 * periodically reports progress. A dummy image is created on disk for each group. 
 * 
 * This class is intended for debugging performance. 
 */
public class GenerateUploadsTask extends AsyncTask<UploadEntry, Integer, Void> {
	
	private Context context = null;
	/**
	 * Running total of rows generated across all entries of this task, so reported progress keeps
	 * climbing from one group to the next.
	 */
	private int progress = 0;
	private int count = 0;
	private SharedPreferences preferences;
	private UploadsGenerationListener listener;
	
	// constructor method to initialize task
	public GenerateUploadsTask(Context context, int count, UploadsGenerationListener listener) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.count = count;
		this.listener = listener;
	}
	
	/**
	 * Writes a one-byte file named dummy-<time>.jpg into the oem-code folder on external storage
	 * and returns its absolute path, or null when the file cannot be created or written.
	 */
	private String createDummyImage(Long time) {
    	String oemCode = preferences.getString(ConfigKey.oem_code.toString(), null);
    	String oemFilePath = Environment.getExternalStorageDirectory() + File.separator + oemCode;
    	File oemDirs = new File(oemFilePath);
    	oemDirs.mkdir();
    	File imageFile = new File(oemDirs,"dummy-"+ time.toString() + ".jpg");
    	FileOutputStream fos = null;
    	String imagePath = null;
        try {
        	fos = new FileOutputStream(imageFile);
            fos.write(0);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("GenerateUploadsTask", "Cannot create dummy image file: " + e.getMessage());
            e.printStackTrace();
            return imagePath;
        } catch (IOException e) {
            Log.d("GenerateUploadsTask", "Problem writing to dummy image file: " + e.getMessage());
            e.printStackTrace();
            return imagePath;
        }
        imagePath = imageFile.getAbsolutePath();
        return imagePath;
	}
	
	
	// inserts the given number of uploads into the uploads table
	private void generateUploads(int numOfUploads, String status, String errMsg) {
		// Zero or negative counts insert nothing and publish no progress.
		if (numOfUploads < 1) {
			return;
		}
		long startTime = System.currentTimeMillis();
		Long time = System.currentTimeMillis();
		UploadVO uploadVO = null;
		boolean dbHasData = false;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(UploadsProvider.contentUri,null,null,null,null);
		// With existing rows, the first one serves as the template and keeps its own file path,
		// API key, URL and oem code; an empty table falls back to a fresh PicMetaData value with
		// no location.
		if (cursor != null && cursor.moveToFirst() == true) {
			dbHasData = true;
			uploadVO = UploadsProvider.cursorToUpload(cursor);
			cursor.close();
		} else {
			uploadVO = new PicMetaData().applyLocation(null, null);
		}
		ContentValues uploadValues[] = new ContentValues[numOfUploads];
		// A dummy image is created for every group, even when the template came from the database.
		String dummyImagePath = createDummyImage(time);
    	String oemCode = preferences.getString(ConfigKey.oem_code.toString(), null);			
    	String apiKey = preferences.getString(ConfigKey.lanralor_api_key.toString(), null);
    	String uploadUrl = preferences.getString(ConfigKey.lanralor_upload_url.toString(), null);
		String email = UserInfo.getInstance(context).userName;
		// Every row of a group shares this key1, for example Debug-<millis>, since the time is
		// read once per group.
		uploadVO.key1 = "Debug-"+time;
		if (dbHasData == false) {
			uploadVO.fileType = "picture";
			uploadVO.filePath = dummyImagePath;
			uploadVO.lanralorApiKey =  apiKey;
			uploadVO.uploadUrl = uploadUrl; 
			uploadVO.oemCode = oemCode;
		}
		uploadVO.gpsTimestamp = time.toString();
		uploadVO.key2 = "DebugWO";
		uploadVO.key4 = "DebugService";
		uploadVO.evidenceType = "DebugType";
		uploadVO.email = email;
		uploadVO.createdBy = email;
		uploadVO.createdBySubUser = preferences.getString("created_by_subuser", null);
		uploadVO.uploadStatus = status;
		uploadVO.recNo = -1L;
		uploadVO.errorMsg = errMsg;
		
		// entries generated with an error message get a failure count of 6
		if (errMsg != null) {uploadVO.failureCount = 6;}
		
		ContentValues contentValues = UploadVO.uploadToContentValues(uploadVO);
		// uploadToContentValues leaves failureCount out, so it is put here.
		contentValues.put("failureCount", uploadVO.failureCount);

		// Every slot holds the same ContentValues instance, so all rows in a group are identical.
		for (int i = 0; i < numOfUploads; i++) {
			// progress is reported every 20 entries
			progress++;
			// Example: with progress starting at 0 and 45 rows, updates go out at 20 and 40, then
			// 45 after the loop.
			if (progress % 20 == 0) {
				this.publishProgress(progress);
			}
				uploadValues[i] = contentValues;
		}
		// report the final progress
		this.publishProgress(progress);
		// One bulkInsert per group keeps the whole group to a single provider call.
		resolver.bulkInsert(UploadsProvider.contentUri, uploadValues);
		Log.d("GenerateUploadsTask","Generate Uploads took: "+
    			(System.currentTimeMillis()-startTime) + " for "+ numOfUploads + " uploads");
	}

	// Uploads are generated for each entry with its count, status and error message.
	protected Void runGenerateUploads(UploadEntry ...entries) {
		// Null or empty input generates nothing, and the listener is still told the task finished
		// through onPostExecute.
		if(entries == null || entries.length < 1) return null; 

		for(UploadEntry entry : entries) {
			generateUploads(entry.count, entry.status, entry.errorMsg);
		}
		return null;
	}

	protected void notifyFinished(Void result) {
		listener.onGenerationDone();
	}
	
	protected void notifyProgress(Integer... values) {
		// Only the first value is forwarded, which is the running total passed to publishProgress.
		listener.onGenerationProgress(values[0]);
		super.onProgressUpdate(values);
	}
	
	// boiler plate code for AsyncTask
	protected Void doInBackground( UploadEntry ...entries ) {
		// Runs off the UI thread, so the database queries and file writes do not block it.
		return runGenerateUploads( entries );
	}
	
	protected void onPostExecute(Void result) {
		notifyFinished(result);
	}
	
	protected void onProgressUpdate(Integer... values) {
		notifyProgress(values);
	}
}
