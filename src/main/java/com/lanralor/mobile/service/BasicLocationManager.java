/*
 * Wraps the platform LocationManager for one context and passes its fixes to subclasses and to an
 * optional LocationCallback. start or startUpdates first requests unthrottled updates from the
 * network and GPS providers. After a fix more accurate than 100 m, or when RestartTask fires five
 * minutes later, resume requests again with the stored minimum time and distance. Each fix becomes
 * currentLocation, and isBetterLocation, which subclasses override, decides whether it also
 * becomes bestLocation; ExpiryTask clears bestLocation when no newer one is accepted within
 * expirationMillis. Provider status codes are kept in providerStatuses, and one ongoing
 * notification carries status text.
 */
package com.lanralor.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.util.DbLogger;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Listens for both location fixes and GPS status events. All delayed work goes through one
 * Handler, so the tasks run on the looper of the thread that built the manager.
 */
public class BasicLocationManager implements LocationListener, GpsStatus.Listener {
	protected LocationManager locationManager;
	protected LocationCallback listener;
	protected Context context;
	protected NotificationManager notificationManager;
	protected Notification notification;
	protected PendingIntent contentIntent;
	protected long lastTrackedTime = 0;
	/**
	 * Formats distances with at most one decimal place, e.g. 1.26 miles prints as "1.3".
	 */
	protected final DecimalFormat distanceFormat = new DecimalFormat("###.#");
	/**
	 * Set by a subclass's isBetterLocation just before each fix is wrapped, so the new
	 * LanralorLocation records why it was or was not accepted.
	 */
	protected String updateReason;
	protected long expirationMillis;
	protected boolean debugMode = false;
	/**
	 * Status code per provider name, seeded by requestUpdates and changed by onStatusChanged.
	 */
	protected HashMap<String, Integer> providerStatuses = new HashMap<String, Integer>();
	protected Timer timer = null;
	private ExpiryTask expiryTask;
	private RestartTask restartTask;
	private Handler handler = null;
	private int satellitesInFix = 0;
	/**
	 * True while the first, unthrottled phase runs; resume clears it before requesting again.
	 */
	private boolean requesting = false;
	/**
	 * The throttle used after the first phase, set only by startUpdates; it stays zero when the
	 * manager is started through start.
	 */
	private long minTime = 0;
	private long minDistance = 0;
	private long requestedMinTime = 0;
	
	protected LanralorLocation bestLocation;
	private LanralorLocation currentLocation;
	
	
	protected BasicLocationManager(Context context) {
		this.context = context;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.debugMode = pref.getBoolean(ConfigKey.debug.toString(), false);
		
		int expirationMinutes = pref.getInt(ConfigKey.certified_location_master_expiration_minutes.toString(), 60);
		// The default of 60 minutes gives 3,600,000 ms; 180 minutes would give 10,800,000 ms and
		// is cut to 7,200,000 below.
		this.expirationMillis = expirationMinutes * 60 * 1000;
		if (this.expirationMillis > 7200000) { //max is 2 hours
			this.expirationMillis = 7200000;
		}
		
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
    	// get some notification stuff ready so we only have to update it
		this.notification = new Notification(Drawables.lanralor_status_icon, "GPS Tracking", System.currentTimeMillis());
		this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	
		// allow tapping notification to open the login activity
		Intent intent = new Intent(this.context.getApplicationContext(), LoginActivity.class);
		// The tap target, reused by every showNotification call.
		this.contentIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0,intent, PendingIntent.FLAG_IMMUTABLE);
		
		this.handler = new Handler();
		// Both tasks hold this manager so that they can act on it when the handler runs them.
		this.expiryTask = new ExpiryTask(this);
		this.restartTask = new RestartTask(this);
	}

	
	/**
	 * Registers this object for network and GPS fixes with the given throttle, replacing any
	 * earlier registration.
	 */
	private void requestUpdates(long minTime, long minDistance) {
		
		// Only a request made while requesting is set arms the restart. resume clears the flag
		// first, so its own request schedules nothing further.
		if (this.requesting) {
			// restart the requested updates after 5 minutes
			this.handler.removeCallbacks(this.restartTask);
			// Removing the pending restart first keeps at most one restart queued.
			this.handler.postDelayed(this.restartTask, 5 * 60 * 1000);
		}
		
		this.requestedMinTime = minTime;
		
		
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		if (this.locationManager != null) {
			List<String> providers = this.locationManager.getAllProviders();
			if (this.providerStatuses == null) {
				this.providerStatuses = new HashMap<String, Integer>();
			}
			// Providers not seen before start as AVAILABLE. For a known provider, put returns the
			// old code, which is written back, so a TEMPORARILY_UNAVAILABLE provider keeps that
			// status.
			for (String provider : providers) {
				Integer previousStatus = this.providerStatuses.put(provider, LocationProvider.AVAILABLE);
				if (previousStatus != null) {
					this.providerStatuses.put(provider, previousStatus);
				}
			}
			// Dropping the previous registration first keeps this listener from being registered
			// twice with different throttles.
			this.locationManager.removeUpdates(this);
			try {
				this.locationManager.removeGpsStatusListener(this);
			}
			catch (UnsupportedOperationException e) {
				// GpsStatus is blocked for current target SDKs; nothing was added to remove.
			}
		}
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);

		// Each provider is requested in its own try, so a failing network request does not stop
		// the GPS request; the failure is only logged.
		try {
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
		}
		catch (IllegalArgumentException e) {
			DbLogger.addLog(this.context.getContentResolver(), "Location Services Error: " + e.getMessage());
		}
		
		try {
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
		}
		catch (IllegalArgumentException e) {
			DbLogger.addLog(this.context.getContentResolver(), "Location Services Error: " + e.getMessage());
		}
		
		
		try {
			this.locationManager.addGpsStatusListener(this);	
		}
		catch (UnsupportedOperationException e) {
			// GpsStatus is blocked for current target SDKs; fixes still arrive without the satellite count.
			Log.d("BasicLocationManager", "GPS status unavailable: " + e.getMessage());
		}
	}
	
	
	/**
	 * Restarts the countdown after which ExpiryTask clears bestLocation. It is called for each
	 * accepted best fix, so the best location expires only after expirationMillis without a newer
	 * one.
	 */
	private void scheduleExpiry() {
		this.handler.removeCallbacks(this.expiryTask);
		this.handler.postDelayed(this.expiryTask, this.expirationMillis);
	}

	
	protected String statusToString(int status) {
		// Codes other than the three provider states map to an empty string.
		String statusName = "";
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE :
				statusName = "OUT_OF_SERVICE";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE : 
				statusName = "TEMPORARILY_UNAVAILABLE";
				break;
			case LocationProvider.AVAILABLE : 
				statusName = "AVAILABLE";
				break;
		}
		return statusName;
	}

	public String getProviderStatus(String provider) {
		String statusStr = "Unknown";
		Integer status;
		
		// Until a best fix exists the answer is "Unknown", whatever status is stored for the
		// provider.
		if (this.bestLocation != null) {
			status = this.providerStatuses.get(provider);
			 statusStr = statusToString(status);
		}
		return statusStr;
	}
	
	
	/**
	 * Begins the unthrottled phase; resume later requests with the stored minTime and minDistance,
	 * which are zero unless startUpdates set them.
	 */
	public void start() {
		this.requesting = true;
		this.requestUpdates(0, 0);
	}
	
	
	/**
	 * Stores the throttle for resume but starts with unthrottled updates, so a first fix arrives
	 * quickly.
	 */
	protected void startUpdates(long minTime, long minDistance) {
		this.minTime = minTime;
		this.minDistance = minDistance;
		this.requesting = true;
		this.requestUpdates(0, 0);
	}
	
	
	public void setListener(LocationCallback listener) {
		this.listener = listener;
	}

	
	// If the new location is nil it's not better
	// If the new location timestamp is equal or older than the current one,
	// it is not better
	protected boolean isBetterLocation(Location newLoc, Location currentBest) {
		if (currentBest == null) {
		// A new location is always better than no location
			return true;
		}

		if (newLoc != null && newLoc.getTime() > currentBest.getTime()) {
		// If newLoc is newer it is considered better.
			return true;
		}

		return false;
	}

	
	/**
	 * Two nulls count as equal; a null and a non-null do not.
	 */
	protected boolean stringsEqual(String first, String second) {
		if (first == null) {
			return second == null;
		}
		return first.equals(second);
	}

	
	/**
	 * Cancels the restart and unregisters both listeners but leaves the expiry countdown running,
	 * so bestLocation can still be cleared later; shutdown also cancels that countdown.
	 */
	public void stop() {
		
		this.handler.removeCallbacks(this.restartTask);
		if (this.locationManager != null) {
			this.locationManager.removeUpdates(this);
			try {
				this.locationManager.removeGpsStatusListener(this);
			}
			catch (UnsupportedOperationException e) {
				// GpsStatus is blocked for current target SDKs; nothing was added to remove.
			}
		}
		this.requesting = false;
	}
	
	public void shutdown() {
		this.stop();
		this.handler.removeCallbacks(this.expiryTask);
	}
	
	/**
	 * Outside debug mode the same Notification object is reused; in debug mode a fresh one is made
	 * first. In both cases it is then replaced by a Builder-built notification that takes its icon
	 * and time and is posted under id 1, so each call replaces the single ongoing notification.
	 */
	protected void showNotification(String tickerText, String text) {
		if (this.debugMode) {
			this.notification = new Notification(Drawables.lanralor_status_icon, "GPS Tracking", System.currentTimeMillis());
			this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		
		CharSequence contentTitle = tickerText;
		CharSequence contentText = text;
		
		this.notification.when = System.currentTimeMillis();
		this.notification.tickerText = tickerText; 
		this.notification = new Notification.Builder(this.context.getApplicationContext()).setSmallIcon(this.notification.icon).setTicker(tickerText).setWhen(this.notification.when)
				.setOngoing(true).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(this.contentIntent).build();
		this.notificationManager.notify(1, this.notification);
		
	}
	
	
	/**
	 * Prefers the last GPS fix and falls back to network. If neither provider has a fix, or no
	 * request was ever made so locationManager is null, the previous currentLocation is returned
	 * unchanged. bestLocation is not touched.
	 */
	public LanralorLocation fetchLastKnownLocation() {
		if (this.locationManager != null) {
			Location knownLoc = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (knownLoc == null) {
				knownLoc = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (knownLoc != null) {
				this.currentLocation = new LanralorLocation(knownLoc, "last known");
			}
		}
		return this.currentLocation;
	}
	
	public LanralorLocation getCurrentLocation() {
		return this.currentLocation;
	}


	/**
	 * Checks only providers already recorded in providerStatuses, so before any request the map is
	 * empty and the result is false. The passive provider is skipped, and the loop stops at the
	 * first enabled provider.
	 */
	public boolean isAnyProviderEnabled() {
		boolean anyEnabled = false;
		String enabledProvider = "";
		Iterator<String> iterator = this.providerStatuses.keySet().iterator();
		
		while (!anyEnabled && iterator.hasNext()) {
			enabledProvider = iterator.next();
			if (!enabledProvider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)
				&& this.locationManager != null 
				&& this.locationManager.isProviderEnabled(enabledProvider)) {
				anyEnabled = true;
			}
		}
		if (anyEnabled) {
			DbLogger.addLog(this.context.getContentResolver(), "Provider " + enabledProvider + " is enabled");
		}
		else {
			DbLogger.addLog(this.context.getContentResolver(), "All Providers Disabled");
		}
		
		return anyEnabled;
	}


	/**
	 * Leaves the unthrottled phase. Clearing requesting first means requestUpdates arms no further
	 * restart, and later accurate fixes no longer call back here. Once the throttled phase has
	 * begun, this does nothing.
	 */
	public void resume() {
		if (this.requesting) {
			this.requesting = false;
			this.requestUpdates(this.minTime, this.minDistance);
			return;
		}
	}
	
	
	protected void finalize() throws Throwable {
		this.handler.removeCallbacks(this.expiryTask);
		this.handler.removeCallbacks(this.restartTask);
		if (this.locationManager != null) {
			this.locationManager.removeUpdates(this);
		}
		super.finalize();
	}
	
	
	@Override
	/**
	 * From GpsStatus.Listener interface.
	 * Counts the satellites used in the current fix.
	 */
	public void onGpsStatusChanged(int event) {
		// Recounted from zero on every event, so the field holds the latest status rather than a
		// running total.
		this.satellitesInFix = 0;
		if (this.locationManager != null) {
			GpsStatus status = this.locationManager.getGpsStatus(null);
			Iterable<GpsSatellite> sats = status.getSatellites();
			for (GpsSatellite sat : sats) {
				if (sat.usedInFix()) {
					this.satellitesInFix++;
				}
			}
		}
	}

	
	/**
	 * Order matters: the fix is judged against bestLocation and wrapped before bestLocation may
	 * change. Then expiry is re-armed for an accepted fix, the phase switch is checked, and
	 * finally the listener is told.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// This must run before currentLocation is replaced, because subclasses set updateReason
		// here and the new LanralorLocation records it.
		Boolean importantChange = this.isBetterLocation(location, this.bestLocation);
		this.currentLocation = new LanralorLocation(location, this.updateReason);
		// A GPS fix that carries no satellite count takes the count from the latest GPS status
		// event.
		if (this.currentLocation.getProvider().equals("gps") && this.currentLocation.getSatelliteCount() == 0) {
			this.currentLocation.setSatelliteCount(this.satellitesInFix);
		}
		// Only accepted fixes become bestLocation and re-arm expiry; all other fixes are still
		// kept as currentLocation.
		if (importantChange) {
			this.bestLocation = this.currentLocation;
			this.scheduleExpiry();
		}
		if (this.requesting) {
			// During the unthrottled phase, the first fix with accuracy under 100 m switches to
			// the stored throttle; for example, 40 m switches and 150 m does not.
			if (location != null && (location.getAccuracy() < 100)) {
				this.resume();
			}
		}
		if (this.listener != null) {
			// The listener receives the raw Location for every fix, accepted or not.
			this.listener.onLocationChanged(location);
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
		// Outside debug mode, disabling the provider that produced the best fix discards that fix.
		if (!this.debugMode) {
			if (this.bestLocation == null) {
				return;
			}
			// In debug mode the best location is kept when its provider is disabled.
			if (provider.equals(this.bestLocation.getProvider())) {
				this.bestLocation = null;
			}
		}
	}


	@Override
	public void onProviderEnabled(String provider) {
		//do nothing
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Integer oldStatus = this.providerStatuses.get(provider);
		// The new status is stored and logged only when it differs from the stored one.
		if (status != oldStatus) {
			this.providerStatuses.put(provider, status);
			Log.d("BasicLocationManager", "Provider " + provider + " changed status from " + statusToString(oldStatus) + " to " + statusToString(status));
		}
	}
}
