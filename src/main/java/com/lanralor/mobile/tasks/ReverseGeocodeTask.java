/*
 * Turns the Location supplied at construction into up to five nearby addresses on a background
 * thread, then hands the list, or null, to an AddressListener on the main thread. The execute
 * arguments are passed through but never read. A lookup is only tried when a location exists and
 * the active network reports itself available; every other outcome is logged to DbLogger and
 * yields null.
 */
package com.lanralor.mobile.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<String, Void, List> {
	
	private Location location;
	private AddressListener callback;
	private Context context;
	
	public ReverseGeocodeTask(Context ctx, Location loc, AddressListener callback) {
		
		this.callback = callback;
		this.location = loc;
		this.context = ctx;
	}
	
	/**
	 * Returns the geocoder's list directly; a missing location, no network, a rejected coordinate
	 * or an IOException all reach the listener as null, so callers must check for it.
	 */
	protected List reverseGeocode(String...params) {

		if (location != null) {
			Geocoder geocoder = new Geocoder(context, Locale.US);
			
			ConnectivityManager cm = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, and that case is
			// treated as unavailable.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) {			
				try {
					List<Address> addresses = 
						geocoder.getFromLocation(
								location.getLatitude(), 
								location.getLongitude(), 5);
					return addresses;
				}
				catch (IllegalArgumentException ia) {
					DbLogger.addLog(context.getContentResolver(), 
							"Failed to find addresses (bad lat/long): " +
							ia.getMessage());
				}
				catch (IOException io) {
					DbLogger.addLog(context.getContentResolver(), 
							"Failed to find addresses: " +
							io.getMessage());
				}						
			}
			else {
				DbLogger.addLog(context.getContentResolver(), 
					"No data network available.");
			}
		}
		else {
			DbLogger.addLog(context.getContentResolver(), 
				"Current location not available.");			
		}
		
		return null;
	}
	
	protected void deliverResult(List result) {
		callback.onAddressesFound(result);
	}
	
	@Override
	protected void onProgressUpdate(Void... vals) {
		onProgress(vals);
	}
	
	protected void onProgress(Void... vals) {
		// Override in implementation for publishProgress calls.
	}
	
	@Override
	protected List doInBackground(String... params) {
		return reverseGeocode(params);
	}
	@Override
	protected void onPostExecute(List result) {
		deliverResult(result);
	}	
}
