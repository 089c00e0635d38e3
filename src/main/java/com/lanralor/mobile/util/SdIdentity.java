/*
 * Ties the uploads database to the mounted external storage by keeping an id both in a read-only
 * file on that storage and in shared preferences. writeSdId creates a new id of the form
 * millis::line-number, records it in both places and empties the uploads table. verifySdId
 * compares the file's first line with the stored value, and creates or adopts an id when one side
 * is missing. getSdId returns only the part after "::".
 */
package com.lanralor.mobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SdIdentity {
	
	/**
	 * Verifies that the uploads database is for the same SD card
	 * as the SD card currently inserted into the phone.
	 */
		public static boolean verifySdId(Context ctx) {
			//NOTE: requires android.permission.READ_PHONE_STATE permission.

			final ContentResolver cr = ctx.getContentResolver();
			final SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(ctx);
			
			// Without mounted storage nothing is checked and the method reports a match.
			if (Environment.getExternalStorageState().
					compareTo(Environment.MEDIA_MOUNTED) == 0) {
				File sdIdFile = getSdIdFile(ctx);
				if (sdIdFile.exists()) {
					
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(sdIdFile));
						String currentId = reader.readLine();
						String storedId = settings.getString(getPrefKey(ctx), null);
						// An empty file gets a fresh id, which also clears the uploads table.
						if (currentId == null) {
							writeSdId(ctx);
						}
						else if (storedId == null) {
							/*
							 * File has an id but none is stored yet,
							 * so store it.
							 */
							settings.
								edit().
								putString(getPrefKey(ctx), currentId).
								commit();
						}
						else {
							// This is the only false result: both ids exist and differ, ignoring
							// case. Every failure path and first-time setup falls through to true.
							return storedId.equalsIgnoreCase(currentId);
						}
					}
					catch (FileNotFoundException e) {
						DbLogger.addLog(cr, "FileNotFoundException reading .lanralorSdId: " +
								e.getMessage());
					}
					catch (IOException e) {
						DbLogger.addLog(cr, "IOException reading .lanralorSdId: " +
								e.getMessage());
					}
					
					finally {
						if (reader != null) {
							try { reader.close(); } catch (IOException e) {}
						}
					}
				}
				else {
					writeSdId(ctx);
				}
			}	
			
			return true;
		}
		
		/**
		 * Writes .lanralorSdId file and references the id in shared preferences.
		 */
		public static void writeSdId(Context ctx) {

			final ContentResolver cr = ctx.getContentResolver();
			final SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(ctx);
			
			try {
				File sdIdFile = getSdIdFile(ctx);
				FileWriter writer = new FileWriter(sdIdFile);
				String sdId = buildSdId(ctx);
				writer.write(sdId);
				writer.close();
				// The result of setReadOnly is ignored. The exists check below only confirms the
				// file was created before the preference is updated and the uploads rows are
				// deleted.
				sdIdFile.setReadOnly();
				if (sdIdFile.exists()) {
					settings.
						edit().
						putString(getPrefKey(ctx), sdId).
						commit();
					// A null selection deletes every row in the uploads table.
					cr.delete(UploadsProvider.contentUri, null, null);
				}
			}
			catch (IOException e) {
				DbLogger.addLog(cr, "IOException writing .lanralorSdId: " +
						e.getMessage());
			}
		}
		
		public static File getSdIdFile(Context ctx) {
			SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(ctx);
			final String oem = settings.
				getString(ConfigKey.oem_code.toString(), "default");
			
			// With an oem_code of "x1" the path is the storage root plus "/.lanralorSdId.x1";
			// without one it ends in ".lanralorSdId.default".
			return new File(Environment.getExternalStorageDirectory() +
					File.separator +
					".lanralorSdId." +
					oem);
		}
		
		public static String getSdId(Context ctx) {
			String sdId = "unknown";
			SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(ctx);
			String value = settings.getString(getPrefKey(ctx), null);
			// split drops trailing empty strings, so "123::" gives one part and returns "unknown".
			// "123::456" gives "456", and an id built with a null number gives "null".
			if (value != null && value.indexOf("::") >= 0) {
				String[] vals = value.split("::");
				if (vals != null && vals.length == 2) {
					sdId = vals[1];
				}
			}
			
			return sdId;
		}
		
		private static String getPrefKey(Context ctx) {
			return "LANRALOR_SD_ID_3.6.7_" + ctx.getPackageName();
		}
		
		private static String buildSdId(Context ctx) {
			TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(
					Context.TELEPHONY_SERVICE);
	
			StringBuilder sb = new StringBuilder();		
			sb.append(System.currentTimeMillis());
			sb.append("::");
			String number = null;
			try {
				number = tMgr.getLine1Number();
			}
			catch (SecurityException e) {
				// without the phone permission the number is appended as "null"
			}
			sb.append(number);
					
			return sb.toString();
		}
}
