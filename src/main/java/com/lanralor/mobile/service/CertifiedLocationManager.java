package com.lanralor.mobile.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.ColorResources;
import com.lanralor.mobile.util.UnitConverter;

/**
 * Singleton that judges fixes against an optional target location using a range lock.
 */
public class CertifiedLocationManager extends BasicLocationManager {
	protected static CertifiedLocationManager instance = null;
	private int rangeMeters = 0;
	protected Location targetLocation;
	private int maxRangeFeet = 300;
	private int maxAccuracyMeters = 1500;
	private int lockMillis;
	private int relockAccuracy;
	

	/**
	 * The lock time and relock accuracy are read only once, here; range and accuracy can be
	 * reloaded later through loadPreferences.
	 */
	private CertifiedLocationManager(Context context) {
		super(context);
		
		// Get our preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		int lockMinutes = pref.getInt(ConfigKey.certified_location_lock_minutes.toString(), 60);
		this.lockMillis = lockMinutes * 60 * 1000;
		
		int feetRelockAccuracy = pref.getInt(ConfigKey.certified_location_relock_accuracy_feet.toString(), 30);
		// Stored in meters; the default of 30 ft is about 9 m.
		this.relockAccuracy = (int) UnitConverter.feetToMeters(feetRelockAccuracy);

		this.loadPreferences();
	}
	
	
	/**
	 * The first caller's context is kept for the life of the singleton.
	 */
	public static CertifiedLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new CertifiedLocationManager(context);
		}
		return instance;
	}
	
	
	public void updateStatusView(Context context, TextView txtHealth) {
		if (txtHealth == null) {
			return;
		}
		
		int out_of_range_color = context.getResources().getColor(ColorResources.out_of_range);
		
		// Leaves the view unchanged until there is a best fix.
		if (this.bestLocation == null) {
			return;
		}
		
		String unitText = "ft";
		
		int statusColor = context.getResources().getColor(ColorResources.loc_available);
		String statusText = "GPS Fix Acquired";
		
		if (this.targetLocation != null) {
			float meters = this.bestLocation.distanceTo(this.targetLocation);
			// Truncated to whole feet; anything over 5280 ft (one mile) is shown in miles with one
			// decimal place.
			float feet = (int) UnitConverter.metersToFeet(meters);
			float displayDistance;
			
			if (feet > 5280) {
				displayDistance = UnitConverter.metersToMiles(meters);
				unitText = " miles";
				statusText = "Distance to address: " + this.distanceFormat.format(displayDistance) + unitText;
			}
			else {
				statusText = "Distance to address: " + (int) feet + " ft";
			}
			if (feet > this.maxRangeFeet) {
				statusColor = context.getResources().getColor(ColorResources.out_of_range);
			}
			// After loadPreferences, maxAccuracyMeters holds a value converted to meters, which
			// matches getAccuracy().
			if (this.bestLocation.getAccuracy() > this.maxAccuracyMeters) {
				statusColor = context.getResources().getColor(ColorResources.out_of_range);
			}
		}
		statusText += " (accuracy: " + (int) UnitConverter.metersToFeet(this.bestLocation.getAccuracy()) + " ft)";
		txtHealth.setText(statusText);
		txtHealth.setTextColor(statusColor);
	}

	
	public void setTargetLocation(Location targetLocation) {
		this.targetLocation = targetLocation;
		// A 10-second interval is stored and takes effect after the first accurate fix.
		this.startUpdates(10000, 0);
	}

	
	// Determines whether one Location reading is better than the current Location fix
	// @param newLoc  The new Location that you want to evaluate
	// @param currentBest  The current Location fix, to which you want to compare the new one
	protected boolean isBetterLocation(Location newLoc, Location currentBest) {
		if (currentBest == null) {
		// A new location is always better than no location
			this.updateReason = "first update";
			return true;
		}

		// Reject readings noticeably older than the current best.
		if (currentBest.getTime() > newLoc.getTime() + 5000 ) {
		  this.updateReason = "older than current best";
		  return false;
		}

		lockCheck:
		{
			Boolean locked = false;
			Location master = currentBest;
			if (this.targetLocation != null) {
				float distance = currentBest.distanceTo(this.targetLocation);
				int desiredRange = this.rangeMeters;
				// Locked means the current best lies within rangeMeters of the target; the default
				// of 300 ft is about 91 m.
				locked =  distance <  (desiredRange);
			}
			if (!locked) {
			// If we're not currently within range, locked is false.
				break lockCheck;
			}

			// If enough time has passed since the last lock, move on.
			if (newLoc.getTime() - currentBest.getTime() > this.lockMillis) {
				this.updateReason = "lock expired";
				return true;
			}
			
			float distance = newLoc.distanceTo(this.targetLocation);
			int desiredRange = this.rangeMeters;
			if (distance <= desiredRange) {
			// If we're still locked and still within range, accept a reading
			// with good accuracy, or one at least as accurate as the master.
				if(newLoc.getAccuracy() < this.relockAccuracy) {
					this.updateReason = "relocked, newer with good accuracy";
					return true;
				}
				if (newLoc.getAccuracy() <= master.getAccuracy()) {
					this.updateReason = "relocked, better accuracy";
					return true;
				}
				this.updateReason = "locked, less accurate";
				return false;
			} else {
				// The new reading is outside the range. Drifting users will give a few
				// readings slightly outside the range, so only break the lock after
				// several good reads outside the range.
				if (newLoc.getAccuracy() > 100) {
				// Do nothing if the accuracy is poor.
					this.updateReason = "locked, poor gps accuracy";
					return false;
				}
				// bestLocation is the same object as currentBest when called from
				// onLocationChanged, so the count builds up on the current master.
				this.bestLocation.incrementUseCount();
				// The lock only breaks once the count exceeds 2, so one or two stray readings
				// outside the range are absorbed.
				if (this.bestLocation.getUseCount() > 2) {
					this.updateReason = "lock broken, distance exceeded";
					return true;
				}
				this.updateReason = "locked, break count: " + this.bestLocation.getUseCount();
				return false;
			}
		}
		// We're not locked, so the new reading is always used.
		if (newLoc.getAccuracy() <= currentBest.getAccuracy()) {
			this.updateReason = "same or better accuracy";
			return true;
		}
		this.updateReason = "newer location";
		return true;
	}
	
	
	public boolean isWithinRange(Location location) {
		if (this.bestLocation != null && location != null) {
			// Distance is truncated to whole feet, and exactly maxRangeFeet still counts as within
			// range.
			return !((int) UnitConverter.metersToFeet(this.bestLocation.distanceTo(location)) > this.maxRangeFeet);
		}
		return false;
	}
	
	
	public boolean isProviderEnabled(String provider) {
		if (this.locationManager == null) {
			// Fetched lazily, because requestUpdates may not have run yet.
			this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		}
		return this.locationManager.isProviderEnabled(provider);
	}
	
	
	public void loadPreferences() {
		// Get our preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.maxRangeFeet = pref.getInt(ConfigKey.certified_range_feet.toString(), 300);
		// rangeMeters is truncated to whole meters and is used for the lock checks.
		this.rangeMeters = (int) UnitConverter.feetToMeters(this.maxRangeFeet);
		int feetAccuracy = pref.getInt(ConfigKey.certified_accuracy_feet.toString(), 1500);
		this.maxAccuracyMeters = (int) UnitConverter.feetToMeters(feetAccuracy);
	}

	
	public Location getBestLocation() {
		return this.bestLocation;
	}
	
	
	public boolean isWithinAccuracy() {
		if (this.bestLocation != null) {
			return !(this.bestLocation.getAccuracy() > this.maxAccuracyMeters);
		}
		return false;
	}
	
	public String getStatusMessage() {
		String statusText = "NEED GPS FIX!\nPlease make sure your phone has a clear view of the sky.";
		long age = 0;
		
		if (this.bestLocation != null) {
			statusText = "GPS Fix Acquired";
			if (this.targetLocation != null) {
				float meters = this.bestLocation.distanceTo(this.targetLocation);
				float feet = (int) UnitConverter.metersToFeet(meters);
				
				if (feet > 5280) {
					statusText = "Distance to address: " + this.distanceFormat.format(UnitConverter.metersToMiles(meters)) + " miles";
				}
				else {
					statusText = "Distance to address: " + (int) feet + " ft";
				}
				if (feet > this.maxRangeFeet) {
					statusText += "\nOut of Certified Range of " + this.maxRangeFeet + " ft!";
				}
				if (this.bestLocation.getAccuracy() > this.maxAccuracyMeters) {
					statusText += "\nOut of Certified Accuracy of " + this.maxAccuracyMeters + " meters!";
				}
				// Age is only computed when a target is set, and an age of 0 s leaves out the
				// "updated" line.
				age = (System.currentTimeMillis() - this.bestLocation.getTime()) / 1000; //seconds
			}
			
			statusText += "\nAccuracy: " + (int) UnitConverter.metersToFeet(this.bestLocation.getAccuracy()) + " ft";
			if (age > 0) {
				statusText += "\nLocation updated " + age + " seconds ago";
			}
		}
		
		return statusText;
	}


	public float getRangeMeters() {
		// Unlike rangeMeters, this value is not truncated.
		return UnitConverter.feetToMeters(this.maxRangeFeet);
	}


}
