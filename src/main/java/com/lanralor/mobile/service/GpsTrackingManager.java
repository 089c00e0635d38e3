/*
 * Records the device's position over time as a list of GpsPoint entries kept in a private file and
 * grouped by a caller-set tracking group name. Each fix goes through the base manager and then
 * trackLocation. trackLocation loads the file and either stretches the last point's end time or
 * appends a point. It hands the list to UploadsProvider once the list grows past ten points, spans
 * more than the gap limit, or the update is forced. isBetterLocation picks the best fix by age,
 * accuracy and provider, and getInstance shares a single instance.
 */
package com.lanralor.mobile.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanralor.customer.model.GpsPoint;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.DbLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class GpsTrackingManager extends BasicLocationManager {
	private static GpsTrackingManager instance;
	/**
	 * Defaults for tracking; debug mode in the constructor overwrites these static values for the
	 * whole process.
	 */
	public static int minTimeMs = 300000;
	public static int minDistanceM = 100; // meters
	/**
	 * A fix more than this much newer than the best is accepted outright, and one more than this
	 * much older is rejected.
	 */
	private static int significantTimeMs = 60000;
	private static int accuracyDiffThreshold = 10;
	/**
	 * Minimum time between recorded points unless forced; it is also the track span that triggers
	 * an upload.
	 */
	private static int maxGapMs = 1800000; // 30 minutes
	/**
	 * A new fix closer than this to the last point extends that point instead of adding a new one.
	 */
	private static int sameTrackDistance = 400; // in meters
	
	private boolean trackingEnabled = false;
	private String trackingGroup = null;
	
	
	private GpsTrackingManager(Context context) {
		super(context);

		// Get our preferences
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Should we be tracking GPS?
		this.trackingEnabled = defaultPreferences.getBoolean(ConfigKey.gps_tracking.toString(), false);
		
		if (this.debugMode) {
			minTimeMs = 30000;
			minDistanceM = 10; // meters
			significantTimeMs = 30000;
			accuracyDiffThreshold = 10;
			maxGapMs = 30000;
			sameTrackDistance = 10; // meters
		}
		
		// Start up the location manager
		if (this.trackingEnabled) {
			// Updates are requested here only when tracking is enabled.
			this.startUpdates(minTimeMs, minDistanceM);
		}
	}
	
	
	public static GpsTrackingManager getInstance(Context context) {
		if (instance == null) {
			instance = new GpsTrackingManager(context);
		}
		return instance;
	}
	
	
	/**
	 * Overwrites the track file with the serialized list; failures are only logged.
	 */
	private static final void saveTrack(Context context, Vector currentTrack) {
		try {
			String fileName = context.getPackageName() + ".gps";
	        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject(currentTrack);
	        fos.close();
		}
		catch (FileNotFoundException e) {
			DbLogger.addLog(context.getContentResolver(), "FileNotFoundException saving gps to file: " + e.getMessage());
		}
		catch (IOException e) {
			DbLogger.addLog(context.getContentResolver(), "IOException saving gps to file: " + e.getMessage());
		}
	}
	
	
	/**
	 * Records curLoc only if forced or if at least maxGapMs has passed since the last recorded
	 * fix. For example, a last recorded time of 1,000,000 ms and a fix at 2,700,000 ms give
	 * 1,700,000 < 1,800,000, so the fix is skipped. lastTrackedTime starts at zero, so the first
	 * fix with a real timestamp always passes.
	 */
	private void trackLocation(Location curLoc, boolean forceUpdate) {
		Vector gpsTrack = GpsTrackingManager.loadTrack(this.context);
		
		if (curLoc == null) {
			Log.d("CrewTrackingLocationManager", "trackGPS: curLoc is null");
			return;
		}
		
		long timeElapsed = curLoc.getTime() - lastTrackedTime;
		
		if (forceUpdate || (timeElapsed >= GpsTrackingManager.maxGapMs)) {
			// Remember the time of the location we are tracking now.
			lastTrackedTime = curLoc.getTime();

			GpsPoint locPoint = null;
			long newPointTimeElapsed = 0;
			
			if (gpsTrack.size() > 0) {
				GpsPoint firstTrackPoint = (GpsPoint) gpsTrack.get(0);
				newPointTimeElapsed = curLoc.getTime() - firstTrackPoint.startTime;
				GpsPoint lastTrackPoint = (GpsPoint) gpsTrack.get(gpsTrack.size() - 1);
				Location lastTrackLoc = new Location("GPSTracker");
				lastTrackLoc.setLatitude(lastTrackPoint.latitude);
				lastTrackLoc.setLongitude(lastTrackPoint.longitude);
				
				// Reference equality covers two nulls, and equals covers equal non-null names.
				boolean sameTrackGrouping = (lastTrackPoint.note == this.trackingGroup)
									|| (lastTrackPoint.note != null && lastTrackPoint.note.equals(this.trackingGroup));
				// Written back only within the same group; after a change the last point keeps its own.
				if (sameTrackGrouping) lastTrackPoint.note = this.trackingGroup;
				
				// If this new point is the same as the last one, then just update timeStop of the last
				if (sameTrackGrouping
						&& lastTrackLoc.distanceTo(curLoc) < GpsTrackingManager.sameTrackDistance) {
					// Same group and within sameTrackDistance: the last point is extended to this
					// fix's time and keeps the worst accuracy seen; 12 m followed by 30 m stores
					// 30.
					locPoint = lastTrackPoint;
					lastTrackPoint.endTime = curLoc.getTime();
					if (curLoc.getAccuracy() > lastTrackPoint.accuracy) {//keep records of locations least accurate
						lastTrackPoint.accuracy = (int) curLoc.getAccuracy();
					}
					
					if (this.debugMode) {
						this.showNotification("GPS timeStop Updated", "Same tracking group and within distance threshold.");
					}
					else {
						this.showNotification("GPS Location Updated", "Your current location has been logged.\nAccuracy: " + lastTrackPoint.accuracy + "m");
					}
				}
				else {
					// A change of group, or a move of sameTrackDistance or more, starts a new
					// point tagged with the current group.
					locPoint = new GpsPoint(curLoc);
					locPoint.note = this.trackingGroup;
					gpsTrack.add(locPoint);
					if (this.debugMode) {
						this.showNotification("GPS point added", "Different tracking group or exceeded distance threshold.");
					}
					else {
						this.showNotification("GPS Location Updated", "Your current location has been logged.\nAccuracy: " + locPoint.accuracy + "m");
					}
				}
			}
			else {
				locPoint = new GpsPoint(curLoc);
				locPoint.note = this.trackingGroup;
				gpsTrack.add(locPoint);
				if (this.debugMode) {
					this.showNotification("GPS point added", "First tracking point in file.");
				}
				else {
					this.showNotification("GPS Location Updated", "Your current location has been logged. Accuracy: " + locPoint.accuracy + "m");
				}
			}
			
			// Counted before any reset so the debug message shows how many points went out.
			int gpsCount = gpsTrack.size();
			
			// Uploads when forced, when the list has more than ten points, or when the span from
			// the first point's start to this fix exceeds maxGapMs; a first point at 0 and a fix
			// at 1,900,000 ms trigger it.
			if (forceUpdate || gpsCount > 10 || newPointTimeElapsed > GpsTrackingManager.maxGapMs) {
				ContentValues cv = GpsPoint.toContentValues(this.context, gpsTrack);
				Uri result = this.context.getContentResolver().insert(UploadsProvider.contentUri, cv);
				
				if (result != null) {
					// A successful insert empties the list, so the file saved below starts a fresh
					// track. After a failed insert the points stay and go out with the next
					// upload.
					gpsTrack = new Vector();
					if (this.debugMode) {
						this.showNotification("GPS File Queued For Upload (" + gpsCount + " locations)", result.toString());
					}
				}
				else {
					this.showNotification("GPS File Insert Failed", "No URI returned from insert()");
				}
				
				if (forceUpdate) {
					if (this.context != null) {
						// Forced updates also send a broadcast so that upload status can be
						// refreshed.
						this.context.sendBroadcast(new Intent(this.context.getPackageName() + ".CHECK_UPLOADS_UPDATE_STATUS"));
					}
				}
			}
			// Saved for every recorded fix, whether or not the list was uploaded.
			GpsTrackingManager.saveTrack(context, gpsTrack);
			if (locPoint != null) {
				DbLogger.addLog(this.context.getContentResolver(), "GPS: " + locPoint.endTime);
			}
		}
	}

	
	/**
	 * Returns an empty list when the file is missing or unreadable, so tracking starts a fresh
	 * track.
	 */
	private static final Vector loadTrack(Context context) {
		Vector currentTrack = new Vector();
		
		try {
			String fileName = context.getPackageName() + ".gps";
	        FileInputStream fis = context.openFileInput(fileName);
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        currentTrack = (Vector) ois.readObject();
	        fis.close();
		}
		catch (FileNotFoundException e) {
			DbLogger.addLog(context.getContentResolver(), "No gps file found.");
		}
		catch (IOException e) {
			DbLogger.addLog(context.getContentResolver(), "IOException reading gps from file: " + e.getMessage());
		}
		catch (ClassNotFoundException e) {
			DbLogger.addLog(context.getContentResolver(), "ClassNotFoundException reading gps from file: " + e.getMessage());
		}
		return currentTrack;
	}


	// Determines whether one Location reading is better than the current Location fix
	// @param newLoc  The new Location that you want to evaluate
	// @param currentBest  The current Location fix, to which you want to compare the new one
	@Override
	protected boolean isBetterLocation(Location newLoc, Location currentBest) {
		// A fix more than significantTimeMs newer is accepted, and one more than that older is
		// rejected. Inside that window, a more accurate fix wins even if slightly older. An
		// equally or less accurate fix wins only if it is newer and either no worse, or worse by
		// at most accuracyDiffThreshold and from the same provider.
		if (currentBest == null) {
			// A new location is always better than no location
			this.updateReason = "first update";
			return true;
		}
		else {
			// Compare how much newer or older the new location is
			long timeDiff = newLoc.getTime() - currentBest.getTime();
			boolean isSignificantlyNewer = timeDiff > GpsTrackingManager.significantTimeMs;
			boolean isSignificantlyOlder = timeDiff < -GpsTrackingManager.significantTimeMs;
			boolean isNewer = timeDiff > 0;
			
			if (isSignificantlyNewer) {
				this.updateReason = "significantly newer";
				return true;
			}
			else if (isSignificantlyOlder) {
				this.updateReason = "not significantly newer";
				return false;
			}
			
			// Compare the accuracy of both locations
			int accuracyDelta = (int) (newLoc.getAccuracy() - currentBest.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > GpsTrackingManager.accuracyDiffThreshold;
			
			boolean isFromSameProvider = stringsEqual(newLoc.getProvider(), currentBest.getProvider());
			
			if (isMoreAccurate) {
				this.updateReason = "more accurate";
			}
			else {
				this.updateReason = "less accurate: " + accuracyDelta + "m";
				if (isNewer) {
					// Example: best fix 20 m and a newer 28 m fix from the same provider give a
					// delta of 8, which is at most 10, so it is accepted. The same fix from
					// another provider is rejected, and a 35 m fix (delta 15) is rejected either
					// way.
					if (!isLessAccurate || (!isSignificantlyLessAccurate && isFromSameProvider)) {
						return true;
					}
					else {
						this.updateReason = "newer, but less accurate: " + accuracyDelta + "m";
						return false;
					}
				}
				else {
					this.updateReason = "not newer";
					return false;
				}
			}
		}
		//newloc is preferred:
		return true;
	}


	/**
	 * The change test handles null names. A new group at once records the best fix, without
	 * forcing, so the gap rule still applies; the next recorded point then falls outside the old
	 * group and starts a new point.
	 */
	public void setTrackingGroup(String groupName) {
		// If this is a change, save the current tracking point now.
		if ((this.trackingGroup != groupName)
				|| (this.trackingGroup != null && !this.trackingGroup.equals(groupName))) {
			this.trackingGroup = groupName;
			this.fetchLastKnownLocation();
			if (this.trackingEnabled) {
				this.trackLocation(this.bestLocation, false);
			}
		}
	}


	public boolean isTrackingEnabled() {
		return this.trackingEnabled;
	}


	/**
	 * Forces recording and upload of the best fix; nothing is recorded if there is no best fix.
	 */
	public void trackNow() {
		this.fetchLastKnownLocation();
		this.trackLocation(this.bestLocation, true);
	}


	@Override
	public void onLocationChanged(Location location) {
		// The base handler runs first so bestLocation and the expiry countdown are updated; then
		// the raw fix, accepted or not, goes to trackLocation.
		super.onLocationChanged(location);
		this.trackLocation(location, false);
	}
	
}
