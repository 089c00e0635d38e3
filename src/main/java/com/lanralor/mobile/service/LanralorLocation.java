/*
 * Wraps a copy of a Location with a display label, a satellite count and a use counter, and
 * formats the accuracy in feet and the fix age in seconds. For GPS fixes that carry extras, the
 * satellite count is read from the "satellites" extra at construction, and setSatelliteCount can
 * override it later.
 */
package com.lanralor.mobile.service;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.lanralor.mobile.util.UnitConverter;

/*
 * Simple location wrapper to track the last location use count and give some visual status info.
 */
public class LanralorLocation extends Location {
	protected String label = "?";
	protected int satelliteCount = 0;
	protected int useCount = 0;

	public LanralorLocation(Location extLocation, String extLabel) {
		super(extLocation);
		this.label = extLabel;
		
		if ((extLocation != null) && extLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && (extLocation.getExtras() != null)) {
			Bundle extras = extLocation.getExtras();
			// Bundle.getInt returns 0 when the key is absent, so a GPS fix that does not report
			// satellites keeps a count of zero.
			this.satelliteCount = extras.getInt("satellites");
		}
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setSatelliteCount(int extCount) {
		this.satelliteCount = extCount;
	}
	
	public String getAccuracyText() {
		float accuracyFeet = UnitConverter.metersToFeet(this.getAccuracy());
		return String.format("%.1f ft", accuracyFeet);
	}
	
	public long getAgeSeconds() {
		// getTime is in milliseconds, and integer division truncates, so an age of 2,999 ms reads
		// as 2 seconds.
		return (System.currentTimeMillis() - getTime()) / 1000;
	}
	
	public int getSatelliteCount() {
		return this.satelliteCount;
	}
	

	public void incrementUseCount() {
		this.useCount += 1;
	}

	public int getUseCount() {
		return useCount;
	}
}
