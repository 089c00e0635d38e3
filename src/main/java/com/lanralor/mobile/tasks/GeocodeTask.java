/*
 * Looks up one address string with the platform Geocoder on a background thread. When a content
 * URI is also given, it writes the first match's latitude and longitude into that row. execute
 * takes the address first and the optional URI second; doInBackground hands them to
 * geocodeAddress, and onPostExecute passes the success flag to the BooleanListener on the main
 * thread. Failed and empty lookups are logged through DbLogger rather than thrown.
 */
package com.lanralor.mobile.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeTask extends AsyncTask<String, Void, Boolean> {
	
	private double latitude;
	private double longitude;

	private BooleanListener callback;
	private Context context;
	private String address;
	private String propertyUrl;

	public GeocodeTask(Context ctx, BooleanListener callback) {
		
		this.callback = callback;
		this.context = ctx;
	}
	
	/**
	 * Returns true once any lookup finds at least one match, even with no URI to update; a null or
	 * empty address returns false without a lookup.
	 */
	protected Boolean geocodeAddress(String...params) {

		boolean success = false;
		if (params != null) {
			if (params.length > 0) {
				address = params[0];
				if (params.length > 1) {
					propertyUrl = params[1];
				}
			}
		}
		if (! TextUtils.isEmpty(address)) {
			
			DbLogger.addLog(context.getContentResolver(), 
					"GeocodeTask default locale is "+
					Locale.getDefault().toString());

			// iter is tested before it is incremented, so the loop makes at most five attempts
			// (iter 0 to 4); an empty result and an IOException each count as a failed attempt and
			// lead to a retry.
			int iter = 0;
			// Lookups always use Locale.US; the default locale is only written to the log above.
			Geocoder geocoder = new Geocoder(context, Locale.US);
			while (! success && iter++ <= 4) {
				try {
					List<Address> addresses = 
						geocoder.getFromLocationName(address, 1);
					if (addresses != null && addresses.size() > 0) {
						if (propertyUrl != null) {
							latitude = addresses.get(0).getLatitude();
							longitude = addresses.get(0).getLongitude();
							ContentResolver cr = context.getContentResolver();
							ContentValues cv = new ContentValues();
							cv.put("gpsLatitude", latitude);
							cv.put("gpsLongitude", longitude);
							Uri updateUri = Uri.parse(propertyUrl);
							cr.update(updateUri, cv, null, null);
							// notifyChange lets observers of that URI reload the new coordinates.
							cr.notifyChange(updateUri, null);
						}
						success = true;
					}
					else {
						DbLogger.addLog(context.getContentResolver(), 
								"GeocodeTask could not locate property address: " + address);
					}
				}
				catch (IOException io) {
					DbLogger.addLog(context.getContentResolver(), 
							"GeocodeTask exception: " +
							io.getMessage());
				}						
			}
		}
		
		return success;
	}
	
	protected void deliverResult(Boolean result) {
		callback.onResult(result);
	}
	
	@Override
	protected void onProgressUpdate(Void... vals) {
		onProgress(vals);
	}
	
	protected void onProgress(Void... vals) {
		// Override in implementation for publishProgress calls.
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return geocodeAddress(params);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}	
}
