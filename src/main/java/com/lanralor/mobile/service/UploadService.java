/*
 * Runs a foreground Android service that sends rows from the uploads content provider to the
 * server one at a time, and geocodes queued addresses one at a time. checkUploads passes a chain
 * of guards (preferences, pause, network, server reachability, storage), picks the oldest
 * PENDING_UPLOAD row and starts an UploadPictureTask. onMessage saves the outcome to that row and
 * calls checkUploads again, so the queue drains as a loop of task results. A failed ping starts
 * the retry timer; a successful one clears the skipped URLs and resumes uploads and geocoding.
 * Pause, network and pending-count state are static and shared with the package's receivers and
 * the status text.
 */
package com.lanralor.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralor.customer.api.GetWorkOrdersTask;
import com.lanralor.customer.api.PingCallback;
import com.lanralor.customer.api.PingTask;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.tasks.BooleanListener;
import com.lanralor.mobile.tasks.GeocodeTask;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;
import com.lanralor.survey.json.SurveyJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The service passes itself as the result callback to the ping, geocode and upload tasks it
 * creates, so their results arrive in this instance.
 */
public class UploadService extends Service implements PingCallback, BooleanListener, MessageCallback
{
	private static final String TAG = "PrvUploadService";
	public static String serviceName = "LanralorServices";
	/**
	 * Failure count at which a row counts as fully failed: with 6, the sixth failed attempt marks
	 * it UPLOAD_ERROR, skips its URL and blocks uploads that depend on it.
	 */
	private final static int MAX_UPLOAD_FAILURES_BEFORE_RETRY = 6;
	/**
	 * Passed as both time arguments to the RetryTimer that onPingResult starts after a failed
	 * ping.
	 */
	private final static long RETRY_INTERVAL_MS = 10 * 1000;
	/**
	 * Result of the last ping; startServerCheck resets it to false first, so checkUploads waits
	 * until a new ping succeeds.
	 */
	private static Boolean serverAccessible = false;
	/**
	 * Set true only by a successful ping, and false by failed pings and by handleServerError.
	 */
	public static boolean serverConnected = false;

	/**
	 * These stay null until setActionNames builds them from the package name; LanralorApp calls it
	 * at start-up.
	 */
	static public String pauseAction, serviceStatusAction, retryFailedAction, geocodeAddressAction,
	checkUploadsAction, webServiceErrorAction, restartAllFailedAction, markCompleteAction, stopServiceAction,
	geocodedUriAction, pendingCountAction, pingSuccessAction, uploaderStatusAction;
	
	public static GetWorkOrdersTask pendingRefreshTask;
	
	private GeocodeTask geocodeTask;
	private CountDownTimer retryTimer;
	private PingTask serverCheckTask;
	/**
	 * Last count of unfinished non-tracking rows, sent in status broadcasts; onMessage lowers it
	 * by one for the upload being reported.
	 */
	static private int pendingCount = 0;
	/**
	 * Package-visible static state read by the guards in checkUploads and by getStatusText; paused
	 * is set in this class through setPaused.
	 */
	static Boolean paused = false;
	static Boolean waitingForNetwork = false;
	static NetworkState connectionState = NetworkState.CONNECTED;
	
	
	private Context appContext = null;
	/**
	 * Read by the charger_only guard in checkUploads; while false and that preference is on,
	 * uploads wait.
	 */
	boolean onCharger = false;		
	private final Binder binder = new UploadServiceBinder(this);
	private NotificationManager notificationManager;
	private BroadcastReceiver mediaUnmountReceiver = new MediaMountReceiver(this);
	private ConnectivityManager connectivityManager;
	/**
	 * The one upload in flight; while non-null, checkUploads starts nothing, and onMessage clears
	 * it before asking for the next row.
	 */
	private UploadVO currentUpload = null;
	private UploadCommandReceiver actionReceiver = null;
	private ConnectivityReceiver connectivityReceiver;
	private PowerManager.WakeLock wakeLock;
	private Notification notification = null;
	private int completedCount = 0;
	/**
	 * Upload URLs (keys) whose rows reached the failure limit, mapped to their OEM code;
	 * checkUploads excludes rows with these URLs until a successful ping clears the map.
	 */
	HashMap failedUploadUrls;
	private PendingIntent contentIntent;
	/**
	 * Read once in onCreate and passed to each UploadPictureTask; they stay null if the telephony
	 * read is refused.
	 */
	private String deviceId, phoneNumber;
	private String deviceSerial;
	private String oemCode;
	private UploadPictureTask uploadTask = null;
	private CertifiedLocationManager locationManager;
	private GpsTrackingManager gpsTracker;
	/**
	 * Queue of GeocodeRequest items in arrival order; the head stays in the list while its task
	 * runs and onResult removes it.
	 */
	ArrayList geocodeQueue = new ArrayList();
	/**
	 * Makes onStartCommand run the server check only on the first start of this instance.
	 */
	private boolean firstStart = true;
	
	/**
	 * Builds and posts a notification under the given id, replacing any earlier one with that id,
	 * and also writes the text to the log table. Id 1 is the ongoing status notification; any
	 * other id gets a blinking red LED and, if asked, vibration.
	 */
	private void showNotification(String subject, String text, int id, boolean vibrate) 
	{
		// oemCode is null until onStartCommand receives the LANRALOR_OEM_CODE extra, so early titles
		// have no prefix.
		String title = oemCode != null ? oemCode + ": " + subject : subject;

		notification = new Notification.Builder(getApplicationContext()).setSmallIcon(Drawables.lanralor_status_icon).setTicker(title).setWhen(System.currentTimeMillis())
				.setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
		
		// Only enable LEDs and vibration for error notifications
		if (id == 1)
		{
			// Keep status notifications ongoing
			notification.flags = Notification.FLAG_ONGOING_EVENT;			
		}
		else
		{
			// Alerts only when first posted and blinks the LED red (0xffff0000 is opaque red in
			// ARGB), 500 ms on and 500 ms off.
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = 0xffff0000;
			notification.ledOnMS = 500;
			notification.ledOffMS = 500;
			
			if (vibrate)
			{
				// Pattern: start at once, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
				notification.vibrate = new long[] {0, 250, 250, 250};
			}			
		}

		notification.tickerText = title;
		// Posting id 1 replaces the notification passed to startForeground in onCreate, which used
		// the same id.
		notificationManager.notify(id, notification);
		
		Log.i(TAG, "sent upload notification: " + text);
		DbLogger.addLog(this.getContentResolver(), "Upload: " + text);			
	}
	
	/**
	 * Post an upload service notification with the specified title and text.
	 * @param subject
	 * @param text
	 * @param id Notification id; 2 is used for error notifications.
	 */
	final void postNotification(String subject, String text, int id)
	{
		showNotification (subject, text, id, false);
	}
		
	private PendingIntent createContentIntent() 
	{
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and the same flags make every call return the same kind of PendingIntent
		// for the launcher activity.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Each change is broadcast at once, so listeners see the new paused flag together with the
	 * stored pending count.
	 */
	void setPaused(boolean set) {
	
		paused = set;
		broadcastStatus();
	}

	/**
	 * Returns false only when an unfinished row whose parentId equals this upload's dependencyId
	 * has reached the failure limit; it then marks this upload UPLOAD_ERROR so checkUploads will
	 * not pick it again. Unfinished dependencies below the limit do not block, and a null cursor
	 * also gives true.
	 */
	private boolean dependenciesUploaded(UploadVO upload)
	{
		boolean uploadStalled = false;
		
		// look for dependencies of this upload that are not complete yet
		String[] args = {"UPLOAD_COMPLETE", upload.dependencyId};
		Cursor c = this.getContentResolver().query(UploadsProvider.contentUri, null, "uploadStatus!=? AND parentId=?", args, "_id ASC");
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do 
				{
					
					UploadVO vo = UploadsProvider.cursorToUpload(c);
					if (vo != null)
					{
						if (vo.failureCount >= MAX_UPLOAD_FAILURES_BEFORE_RETRY)
						{
							postNotification("Upload Failure!", "All dependent uploads must be uploaded first!  Please retry any upload errors.", 2);
							
							// a dependency has failed, so mark this upload as failed too
							ContentValues values = new ContentValues();
							// Storing the limit itself, not an increment, makes the row count as
							// fully failed at once.
							values.put("failureCount", MAX_UPLOAD_FAILURES_BEFORE_RETRY);
							values.put("uploadStatus", "UPLOAD_ERROR");
							values.put("errorMsg", "Cannot upload until all dependencies are uploaded.");
							Uri uri = ContentUris.withAppendedId(UploadsProvider.contentUri, upload._id);
							this.getContentResolver().update(uri, values, null, null);
							uploadStalled = true;
							// One failed dependency is enough, so the rest of the cursor is
							// skipped.
							break;						
						}
					}
				}
				while (c.moveToNext());
			}
					
			c.close();
		}
		
		if (uploadStalled)
		{
			return false;
		}
		return true;
	}

	/**
	 * Tests conditions in priority order and the first match wins: no connection, waiting for
	 * network, paused, server unreachable. For example, paused with the server also down reads
	 * "Paused".
	 */
	public static String getStatusText() {
		return connectionState != NetworkState.CONNECTED ? "No internet access" : waitingForNetwork.booleanValue() ? "Waiting for network" : paused ? "Paused"
				: !serverAccessible.booleanValue() ? "Cannot access Lanralor server" : "Enabled";
	}

	// Can be triggered by many events; only one upload runs at a time
	final void checkUploads()
	{		
		if (currentUpload != null)
		{
			Log.d(TAG, "**** _currentUpload still in progress ****");
		}
		else
		{

			// if upload is disabled, or the server is inaccessible, do not attempt uploads
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			// Default true: an unset preference allows uploads.
			if (! prefs.getBoolean(ConfigKey.upload_enabled.toString(), true))
			{
				String msg = "Uploads Disabled";
				String subText = "Enable uploads to begin uploading.";
				postNotification(msg, subText, 1);
			}
			else if (prefs.getBoolean("wifi_only", false) && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED)
			{
				String msg = "Waiting for WiFi network connectivity...";
				String subText = "Uploads paused until WiFi network is restored.";
				postNotification(msg, subText, 1);
			}
			else if (prefs.getBoolean("charger_only", false) && !onCharger)
			{
				String msg = "Waiting for device charging...";
				String subText = "Uploads paused until device is on a charger.";
				postNotification(msg, subText, 1);
			}			
			else if (paused || waitingForNetwork)
			{
				if (waitingForNetwork)
				{
					String msg = "Waiting for network connectivity...";
					String subText = "Uploads paused until network is restored.";
					postNotification(msg, subText, 1);
				}
			}
			else if (! serverAccessible)
			{
				String msg = "Waiting for Lanralor server connectivity...";
				String subText = "Uploads paused until access to Lanralor server is restored.";
				postNotification(msg, subText, 1);
			}			
			else if (this.connectivityManager.getBackgroundDataSetting() == false)
			{
				setPaused(true);        								
				String msg = "Please check background data setting!";
				String subText = "'Accounts & sync' -> Background data' setting is not enabled, uploads paused.";
				postNotification(msg, subText, 1);
			}
			else if (connectionState != NetworkState.CONNECTED)
			{
				int pending = countPendingUploads();
				String msg = "Offline";
				String subText = pending + " photos pending upload.";
				postNotification(msg, subText, 1);
				setPaused(true);
			}
			else
			{
				// compareTo of 0 means the state string equals MEDIA_MOUNTED; any other storage
				// state pauses uploads.
				String state = Environment.getExternalStorageState();
				if (state.compareTo(Environment.MEDIA_MOUNTED) != 0)
				{
					DbLogger.addLog(this.getContentResolver(), "SD Card NOT Mounted!  Paused Uploads.");
					postNotification("SD Card NOT Mounted!", "You must mount your SD Card before you can upload", 2);
					setPaused(true);
				}
				else
				{	        			           
					// Find oldest upload ready to send, excluding URLs that have failed repeatedly
					ContentResolver resolver = this.getApplicationContext().getContentResolver();
					String selection = "uploadStatus=?";
					ArrayList selectionCriteria = new ArrayList();
					selectionCriteria.add("PENDING_UPLOAD");
					// Each failed URL adds one exclusion. With two failed URLs the selection is
					// "uploadStatus=? AND lanralorUploadUrl !=? AND lanralorUploadUrl !=?" and takes
					// three arguments.
					Set keys = failedUploadUrls.keySet();
					for (Object key : keys)
					{
						String url = (String) key;
						selection += " AND lanralorUploadUrl !=?";
						selectionCriteria.add(url);						
					}
					// Argument order matches the ? markers: the status first, then one entry per
					// failed URL.
					String[] selectionArgs = (String[]) selectionCriteria.toArray(new String[selectionCriteria.size()]);
					// Ascending _id and only the first row read picks the oldest pending upload.
					Cursor c = resolver.query(UploadsProvider.contentUri, null, selection, selectionArgs, "_id ASC");
					if (c != null)
					{
						if (c.moveToFirst()) 
						{
							currentUpload = UploadsProvider.cursorToUpload(c);
						}
						c.close();
					}

					if (currentUpload != null)
					{		
						// Rows without a dependencyId skip the check; when it returns false the
						// row has just been marked UPLOAD_ERROR and this call ends without trying
						// another row.
						if ((currentUpload.dependencyId != null) && ! dependenciesUploaded(currentUpload))
						{
							currentUpload = null;
							return;
						}
						
						// The status title follows fileType; other types, such as tracking, leave
						// the current status notification unchanged.
						if (currentUpload.fileType.equalsIgnoreCase("completion"))
						{
							postNotification("Sending Completion " + currentUpload.getPicTitle(), " (" + countPendingUploads() + " remaining)", 1);
						}
						else if (currentUpload.fileType.equalsIgnoreCase("survey"))
						{
							postNotification("Uploading " + prefs.getString(ConfigKey.survey_label.toString(), "Survey") + " " + currentUpload.getPicTitle(), " (" + countPendingUploads() + " remaining)", 1);							
						}
						else if (currentUpload.fileType.equalsIgnoreCase("picture"))
						{
							postNotification("Uploading Photo", " (" + countPendingUploads() + " remaining)", 1);
						}

						// For these rows the event is logged, no upload task is started, and the row is set to
						// UPLOAD_ERROR so the later rows of the queue go on.
						if (currentUpload.createdBy.equals("UNVALIDATED USER")|| currentUpload.createdBySubUser.equals("UNVALIDATED USER"))
						{
							DbLogger.addLog(this.getContentResolver(), "Upload: File contained UNVALIDATED USER!");
							ContentValues values = new ContentValues();
							values.put("failureCount", MAX_UPLOAD_FAILURES_BEFORE_RETRY);
							values.put("uploadStatus", "UPLOAD_ERROR");
							this.getContentResolver().update(ContentUris.withAppendedId(UploadsProvider.contentUri, currentUpload._id), values, null, null);
							currentUpload = null;
							// Picks the next row now that this one is no longer PENDING_UPLOAD;
							// each nested call consumes one row, so the depth grows with the
							// number of such rows in a row.
							this.checkUploads();
						}
						else
						{
							// The partial wake lock keeps the CPU running during the upload;
							// onMessage releases it when the result arrives.
							wakeLock.acquire();
							uploadTask = new UploadPictureTask(this.getApplicationContext(), currentUpload, this, deviceId, phoneNumber, deviceSerial);
							// Runs with an empty File array; the task receives its upload through
							// the constructor.
							uploadTask.execute(new java.io.File[0]);
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Sends serviceStatusAction with the paused flag under the pauseAction key and the count under
	 * pendingCountAction; the count is not queried here, so it is whatever countPendingUploads or
	 * onMessage last stored.
	 */
	final void broadcastStatus()
	{
		Intent intent = new Intent(UploadService.serviceStatusAction);
		intent.putExtra(pauseAction, paused);
		intent.putExtra(pendingCountAction, pendingCount);
		super.sendBroadcast(intent);
	}
	
	/**
	 * Marks the server inaccessible before pinging, so uploads wait for the result; a new PingTask
	 * starts only if none is running, otherwise the running one's result is awaited.
	 */
	final void startServerCheck()
	{
		serverAccessible = false;    	
		if (serverCheckTask == null || serverCheckTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
		{
			serverCheckTask = new PingTask(this.getApplicationContext(), this);        
			serverCheckTask.execute(new String[] {null});
		}				
	}
	
	/**
	 * Called when an upload reaches the failure limit: clears both server flags and pings again,
	 * and onPingResult then resumes uploads or starts the retry timer.
	 */
	final void handleServerError()
	{
		serverConnected = false;
		serverAccessible = false;
		String msg = "Server Error";
		String subText = "Waiting for Lanralor Server connectivity...";
		postNotification(msg, subText, 1);
		startServerCheck();		
	}

	/**
	 * Posts only when at least one row is pending and the static paused flag is set.
	 */
	private void notifyPausedUploads()
	{
		int size = countPendingUploads();
		if ((size > 0) && UploadService.paused)
		{
			String msg = size + " Photos Pending Upload";							
			postNotification(msg, "Uploads are paused, enable uploads to upload photos.", 1);
		}		
	}

	/**
	 * Counts rows that are neither UPLOAD_COMPLETE nor tracking, so UPLOAD_ERROR and VERSION rows
	 * count too, and caches the number in pendingCount. If the query returns null, the previous
	 * cached value is returned.
	 */
	final int countPendingUploads()
	{
		ContentResolver resolver = this.getApplicationContext().getContentResolver();
		String[] args = {"UPLOAD_COMPLETE", "tracking"};
		Cursor cursor = resolver.query(UploadsProvider.contentUri, new String[] {"_id"}, "uploadStatus!=? AND fileType!=?", args, null);
		if (cursor != null)
		{
			UploadService.pendingCount = cursor.getCount();
			cursor.close();
		}		
		return UploadService.pendingCount;
	}
	
	/**
	 * Starts at most one GeocodeTask, for the head of the queue, and only while not waiting for
	 * network; onResult removes that head and calls here again, so requests run one after another
	 * in order.
	 */
	final void startGeocoding()
	{
		if (!waitingForNetwork && geocodeQueue.size() > 0 )
		{
			if (geocodeTask == null || geocodeTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0)
			{				
				GeocodeRequest request = (GeocodeRequest) geocodeQueue.get(0);
				geocodeTask = new GeocodeTask(this.getApplicationContext(), this);        
				geocodeTask.execute(new String[] {request.address, request.updateUri});
			}
		}
	}

	final void stopSelfNow()
	{
		this.stopSelf();
	}
	
	/**
	 * Result of the geocode task. The head is removed whether it succeeded or failed, so a failed
	 * address is logged and not retried.
	 */
	@Override
	public void onResult(Boolean result)
	{
		geocodeTask = null;
		if (geocodeQueue.size() > 0)
		{			
			GeocodeRequest request = (GeocodeRequest) geocodeQueue.remove(0);
			if (result)
			{
				DbLogger.addLog (this.getContentResolver(), "Geocoded address: " + request.address);				
			}
			else
			{
				DbLogger.addLog (this.getContentResolver(), "Failed to geocode address: " + request.address);				
			}
			
			startGeocoding();
		}		
	}
	
	/**
	 * Result of an upload task: null means success, any other string is the error text. Tracking
	 * rows are retried below the limit and deleted otherwise; other rows get their status, failure
	 * count and error saved, and reaching the limit skips their URL and starts a server check. In
	 * both cases currentUpload is cleared and checkUploads moves on.
	 */
	@Override
	public void onMessage(String message)
	{		
		// Checked with isHeld, because releasing a wake lock that is not held throws.
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
		
		// Subtracts one for the upload being reported, and Math.max keeps the result at 0 or
		// above; with 4 counted rows, 3 are shown as remaining.
		int max = this.countPendingUploads() - 1;
		pendingCount = Math.max(max, 0);
		        		        		        	  		       		       
    	if ((currentUpload != null) && currentUpload.fileType.equals("tracking"))
    	{
    		// A failure below the limit increments the count and sets the row back to
    		// PENDING_UPLOAD for another try; success, or a failure with the count already at the
    		// limit, deletes the tracking row.
    		if (message != null && currentUpload.failureCount < MAX_UPLOAD_FAILURES_BEFORE_RETRY)
    		{
    			currentUpload.failureCount++;
    			
            	DbLogger.addLog(this.getContentResolver(), "GPS upload failure count: " + currentUpload.failureCount);
            	Uri uri = ContentUris.withAppendedId(UploadsProvider.contentUri, currentUpload._id);
        		ContentResolver resolver = this.getApplicationContext().getContentResolver();
        		ContentValues values = new ContentValues();
        		values.put("failureCount", currentUpload.failureCount);
        		values.put("uploadStatus", "PENDING_UPLOAD");
        		if (message != null)
        		{
        			values.put("errorMsg", message);
        		}
        		resolver.update(uri, values, null, null);
    		}
    		else
    		{
				Uri uri = ContentUris.withAppendedId(UploadsProvider.contentUri, currentUpload._id);
				this.getContentResolver().delete(uri, null, null);    			
    		}
    	}
    	else
    	{
	        // On success only the in-memory status changes here; the update further down writes
	        // UPLOAD_COMPLETE to the row.
	        if (message == null) 
	        {
	        	completedCount++;
	        	currentUpload.uploadStatus = "UPLOAD_COMPLETE";
	        	postNotification("Upload Complete", completedCount + " complete, " + pendingCount + " remaining", 1);
	        	this.broadcastStatus();
	        	
	        	// clean up survey data once it has been uploaded
	        	if (currentUpload.fileType.equalsIgnoreCase("survey"))
	        	{
	        		SurveyJson.cleanUpAfterUpload(this.getApplicationContext(), currentUpload.getUUID());
	        		
	        		// notify any registered completion listeners
	        		HandlerRegistry.getInstance().handleEvent(currentUpload.key2, this.getApplicationContext());
	        	}
	        }
	        else
	        {
	        	boolean vibrate = false;
	        	// A VERSION: prefix sets status VERSION, which checkUploads no longer selects,
	        	// unless the limit check below overwrites it with UPLOAD_ERROR.
	        	if (message.startsWith("VERSION:"))
	        	{
	        		currentUpload.uploadStatus = "VERSION";
	        		
	        		// remove the version prefix from the message
	        		message = message.replaceFirst("^VERSION:", "");
                }

	        	// This post and the detailed one below both use id 2, so the second replaces it on
	        	// screen, while both texts go to the log.
	        	postNotification("Upload Error", message, 2);

	        	String text = "File: " + currentUpload.filePath + "\nError: " + message + "\n(" + pendingCount + " remaining)";  
            	currentUpload.failureCount++;
	        	String title = "Picture Upload Failed " + currentUpload.failureCount + " times";
	        	// Singular wording only for the first failure: "Failed 1 time", then "Failed 2
	        	// times" and so on.
	        	if (currentUpload.failureCount == 1)
	        	{	            		
            		title = "Picture Upload Failed " + currentUpload.failureCount + " time";		    
	        	}
	        	
	        	// With a limit of 6, the sixth failure marks the row UPLOAD_ERROR and makes the
	        	// error notification vibrate.
	        	if (currentUpload.failureCount >= MAX_UPLOAD_FAILURES_BEFORE_RETRY)
	     		{
	        		currentUpload.uploadStatus = "UPLOAD_ERROR";
	        		vibrate = true;
	     		}

	     		showNotification(title, text, 2, vibrate);
	        }	        	        	
	      
	        // Writes the outcome for success and failure alike; the error text is stored only on
	        // failure.
	        Uri uri = ContentUris.withAppendedId(UploadsProvider.contentUri, currentUpload._id);
			ContentResolver resolver = this.getApplicationContext().getContentResolver();
			ContentValues values = new ContentValues();
			values.put("failureCount", currentUpload.failureCount);
			values.put("uploadStatus", currentUpload.uploadStatus);
			if (message != null)
			{
				values.put("errorMsg", message);
			}
			resolver.update(uri, values, null, null);
	        
	        // upload has failed repeatedly
	        if (currentUpload.failureCount >= MAX_UPLOAD_FAILURES_BEFORE_RETRY)
	        {
	        	// skip this URL until the server check succeeds again
	        	failedUploadUrls.put(currentUpload.uploadUrl, currentUpload.oemCode);
            	// Treats the server as down: the flags are cleared and a new ping starts, so
            	// checkUploads below stops at the server guard until the ping succeeds.
            	this.handleServerError();
	        }	        
    	}
    	
    	// Cleared first, or checkUploads would see an upload in progress and do nothing.
    	currentUpload = null;        	    	            
        this.checkUploads();
	}	
	
	/**
	 * On success, clears the skipped URLs so every pending row can be selected again, broadcasts
	 * pingSuccessAction and resumes geocoding and uploads. On failure, starts the RetryTimer built
	 * in onCreate.
	 */
	@Override
	public void onPingResult(Boolean result)
	{
		serverAccessible = result; 
		if (serverAccessible)
		{
			serverConnected = true;
			failedUploadUrls.clear();
            this.sendBroadcast(new Intent(UploadService.pingSuccessAction));
			String msg = "Connected to Lanralor server";
			String subText = "Lanralor server connectivity has been verified.";
			postNotification(msg, subText, 1);
			this.startGeocoding();
			this.checkUploads();				
		}
		else
		{
			serverConnected = false; 
			retryTimer.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns the same binder, built with this service, for every bind.
		return binder;
	}

	/**
	 * Builds the action names from the package name. LanralorApp calls this at start-up, so the
	 * names are set before any screen builds an intent from them; onCreate calls it again.
	 */
	public static void setActionNames(Context appContext)
	{
		// Each name is the package name plus a suffix; for a package name p, the status action is
		// p.SERVICE_STATUS.
		final String prefix = appContext.getPackageName();
		
		UploadService.serviceStatusAction = prefix + ".SERVICE_STATUS";
		UploadService.retryFailedAction = prefix + ".RETRY_FAILED";
		UploadService.webServiceErrorAction = prefix + ".WEB_SERVICE_ERROR";
		UploadService.checkUploadsAction = prefix + ".CHECK_UPLOADS_UPDATE_STATUS";
		UploadService.geocodeAddressAction = prefix + ".GEOCODE_ADDRESS";
		UploadService.restartAllFailedAction = prefix + ".RESTART_ALL_FAILED";
		UploadService.markCompleteAction = prefix + ".MARK_COMPLETE";
		UploadService.stopServiceAction = prefix + ".STOP_SERVICE";
		UploadService.pauseAction = prefix + ".PAUSE";
		UploadService.geocodedUriAction = prefix + ".GEOCODED_URI";
		UploadService.pingSuccessAction = prefix + ".PING_SUCCESS";
		UploadService.uploaderStatusAction = prefix + ".BROADCAST_UPLOADER_STATUS";
		UploadService.pendingCountAction = prefix + ".PENDING_COUNT";
	}

	/**
	 * Sets up state, receivers and the foreground notification but starts no upload;
	 * onStartCommand starts the first ping, whose success starts uploading.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		appContext = this.getApplicationContext();
		// Must come before the receiver registrations below, whose filters are built from these
		// names.
		setActionNames(appContext);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Built before any notification, since each one sets contentIntent.
		contentIntent = createContentIntent();

		notification = new Notification.Builder(getApplicationContext()).setSmallIcon(Drawables.lanralor_status_icon).setTicker("Lanralor Upload Service Started").setWhen(System.currentTimeMillis())
				.setContentTitle("Lanralor Upload Service Started").setContentText("Waiting for uploads").setContentIntent(contentIntent).build();
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		// Uses id 1, the id showNotification uses for status text, so later status posts replace
		// this notification.
		startForeground(1, notification);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU on while the screen may be off; checkUploads acquires it
        // for each upload.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LanralorWakeLock"); 
		// Created before any receiver or task can trigger checkUploads, which reads this map.
		failedUploadUrls = new HashMap();

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);	     	
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			deviceSerial = SslSupport.getDeviceSerial();
		}
		// Reading the device id and phone number can throw SecurityException without phone
		// permission; both then stay null and upload tasks receive null.
		try
		{
			deviceId = mgr.getDeviceId();
			phoneNumber = mgr.getLine1Number();
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "No access to device id or phone number: " + e);
		}
		        
	     try 
	     {
	    	 // Appends the app's versionName; if the lookup fails, the earlier name is kept.
	    	 UploadService.serviceName = "Lanralor Services " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
	     } 
	     catch (Exception e) 
	     {
	    	 Log.e(TAG, "Could not retrieve app version from PackageInfo.");
	    	 DbLogger.addLog(this.getContentResolver(), "Could not retrieve app version from PackageInfo:" + e);
	     }				
		
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		actionReceiver = new UploadCommandReceiver(this);
		// RECEIVER_NOT_EXPORTED limits these app-defined actions to broadcasts from inside this
		// app; the battery receiver below is registered without the flag.
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.retryFailedAction), Context.RECEIVER_NOT_EXPORTED);
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.checkUploadsAction), Context.RECEIVER_NOT_EXPORTED);
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.geocodeAddressAction), Context.RECEIVER_NOT_EXPORTED);
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.restartAllFailedAction), Context.RECEIVER_NOT_EXPORTED);
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.markCompleteAction), Context.RECEIVER_NOT_EXPORTED);
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.stopServiceAction), Context.RECEIVER_NOT_EXPORTED);
		this.registerReceiver(actionReceiver, new IntentFilter(UploadService.webServiceErrorAction), Context.RECEIVER_NOT_EXPORTED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state as soon as it registers.
		this.registerReceiver(actionReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		IntentFilter mediaUnmountedFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaUnmountedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file: data URI, so the filter needs this scheme to match
		// them.
		mediaUnmountedFilter.addDataScheme("file");
		this.registerReceiver(mediaUnmountReceiver, new IntentFilter(mediaUnmountedFilter));
		
		notifyPausedUploads();

		connectivityReceiver = new ConnectivityReceiver(this);
		this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		this.broadcastStatus();
		
		// Created here but started only by a failed ping in onPingResult.
		retryTimer = new RetryTimer(this, RETRY_INTERVAL_MS, RETRY_INTERVAL_MS);
		
		locationManager = CertifiedLocationManager.getInstance(this.getApplicationContext());
		gpsTracker = GpsTrackingManager.getInstance(this.getApplicationContext());			
	}

	@Override
	public void onDestroy()
	{
		this.unregisterReceiver(this.actionReceiver);
		this.unregisterReceiver(this.mediaUnmountReceiver);
		this.unregisterReceiver(this.connectivityReceiver);
		notificationManager.cancelAll();
		locationManager.shutdown();
		gpsTracker.shutdown();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (firstStart)
		{
			firstStart = false;
			
			// verify the server on service start, then begin uploading
			startServerCheck();
		}
		
		if (intent != null && intent.getExtras() != null)
		{
			oemCode = intent.getExtras().getString("LANRALOR_OEM_CODE");		
			
			// restart pending geocode tasks
			startGeocoding();
			
			// restart pending uploads
			this.checkUploads();
		}
		return START_STICKY;
	}

}
