/*
 * Runs one geocoding lookup off the UI thread. doInBackground calls geocode with the single
 * location string given to execute, and the platform Geocoder searches only inside the fixed
 * latitude and longitude box. onPostExecute then passes the list, or null after an IO error, to
 * the AddressListener on the UI thread. The box bounds are static and shared by all instances,
 * while maxResults and the callback belong to each task.
 */
package com.lanralor.mobile.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import com.lanralor.mobile.util.DbLogger;

/**
 * Geocodes a location name into addresses within a US bounding box.
 * 
 */
public class AddressLookupTask extends AsyncTask<String, Void, List> {
	private Context context = null;
	/**
	 * Must be non-null, because deliverResult calls it without a check.
	 */
	private AddressListener callback = null;
	/**
	 * Upper limit on the number of addresses the geocoder may return.
	 */
	private int maxResults = 1;
	
	// bounding box for the US
	private static double minLatitude = 18.9;
	/**
	 * A western edge of -180 stretches the box to the antimeridian so Alaska and Hawaii fall
	 * inside. 18.9 to 71.3 latitude covers the same range north to south.
	 */
	private static double minLongitude = -180;
	private static double maxLatitude = 71.3;
	private static double maxLongitude = -66.95;
	
    public AddressLookupTask(Context context, int maxResults, AddressListener callback) {
    	this.context = context;
		this.maxResults = maxResults;
        this.callback = callback;		
	}
	
    protected List geocode(String... args) {
    	List<Address> addressInfo = null;
    	// Exactly one location string is accepted; any other count throws before geocoding starts.
    	if (args.length != 1) {
    		throw new IllegalArgumentException("Incorrect number of arguments: " + args.length +" (1 expected)");
    	}
    		
    	// Locale.US sets the language of the returned address lines, whatever the device's
    	// language setting is.
    	Geocoder geocoder = new Geocoder(context, Locale.US);
    	String location = args[0];

    	// On an IOException the error is written to the log table and addressInfo stays null.
    	try {
    	    // The six-argument call limits matches to the box, giving the lower-left corner first
    	    // and then the upper-right corner.
    	    addressInfo = geocoder.getFromLocationName(location, this.maxResults, minLatitude, minLongitude, maxLatitude, maxLongitude);
		} catch (IOException e) {
			String msg = "Geocoding IO Error: " + e.getMessage();
	    	DbLogger.addLog(this.context.getContentResolver(), msg);
		}
    	
		return addressInfo;
    }
    
	@Override
	protected List doInBackground(String... address) {
		return this.geocode(address);
	}

    @Override
    protected void onPostExecute(List result) {
		this.deliverResult(result);
    }

    protected void deliverResult(List result) {
    	// The listener receives null when geocoding failed, and may receive an empty list when
    	// nothing matched.
    	this.callback.onAddressesFound(result);
    }
}
