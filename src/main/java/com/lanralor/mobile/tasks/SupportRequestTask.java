/*
 * Gathers device, app, memory, disk, camera, preference and log details, joins them with the
 * user's message into a JSON object, encrypts it with the API key and posts it as a form to the
 * support endpoint on a background thread. doInBackground hands the messages to sendRequest, which
 * records any failure in errorMessage. onPostExecute then passes that field to the StatusListener,
 * where null means the request went through. errorMessage is the only state carried from the
 * background step to the delivery step, so the callback must not be read before onPostExecute
 * runs.
 */
package com.lanralor.mobile.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.lanralor.mobile.model.ConfigLoader;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;

/**
 * Asynchronous call to the webapi RequestSupport controller to submit a support request
 *
 */
public class SupportRequestTask extends AsyncTask<String, Void, Void> {
    private Context context = null;
    private StatusListener callback = null;
    private String contactEmail = null;
    private String supportUrl = null;
    private String oemCode = null;
    private String apiKey = null;

    private String userAgent = "LanralorMobile";
    private String errorMessage = null;

    private Boolean debug = false;
    
    /**
     * The support URL is built by plain concatenation, so apiUrl must already end with a slash; a
     * base ending in "/api/" yields ".../api/requestSupport.html".
     */
    public SupportRequestTask(Context context, StatusListener callback, String contactEmail, String oemCode, String apiKey, String apiUrl, Boolean debug) {
        this.context = context;
        this.contactEmail = contactEmail;
        this.oemCode = oemCode;
        this.apiKey = apiKey;
        this.supportUrl = apiUrl + "requestSupport.html";
        this.callback = callback;
        this.debug = debug;
    }

    /**
     * Creates and packages a JSON request with the users message
     * and carrier/device info
     *  
     * @param userMessage
     * @return  always null
     */
    protected Void sendRequest(String... userMessage) {
        TelephonyManager tMgr =(TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String phone = null, telephonyDeviceId = null;
        // Without the phone permission a SecurityException leaves both values null, so the JSON
        // gets a null phone and versionString reads "DeviceId:null".
        try {
            phone = tMgr.getLine1Number();
            telephonyDeviceId = tMgr.getDeviceId();
        } catch (SecurityException e) {
            // without the phone permission these stay null
        }
        String versionString = "SDK:" + android.os.Build.VERSION.SDK_INT + ", DeviceId:" + telephonyDeviceId;
        // The app version is put in front of the SDK part; if the package lookup fails, "App:?"
        // takes its place, so the version field is always filled.
        try {
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionString = "App:" + pInfo.versionName + ", " + versionString;
        } catch (Exception e) {
           Log.e("LanralorWeApiRequestSupportTask", "Could not retrieve app version from PackageInfo.");
           versionString = "App:?, " + versionString;
        }
        
        AndroidHttpClient client = null;
        HttpPost request = new HttpPost(supportUrl);
        JSONObject jsonObj = new JSONObject();

        // One try block covers building, encrypting, sending and parsing, so any exception from
        // these steps ends up as the text in errorMessage rather than escaping the task.
        try {
            String logString = DbLogger.getLog(this.context.getContentResolver());
            String preferenceString = ConfigLoader.dumpPreferences(this.context);

            StringBuilder messageBuilder = new StringBuilder();
            // insert user defined message if included
            for (String msg : userMessage) {
            	if (msg != null) {
                    messageBuilder.append(msg)
                                  .append("\n\n");
            	}
            }
            
            messageBuilder.append("\nBuild.MODEL: ").append(Build.MODEL)
            			  .append("\n");
            
            // builds string for long description of device mem/disk statistics
            messageBuilder.append(formatHeapUsage("Heap Size (used/total)"));
            
            // check if memory information is valid
            ActivityManager actManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            if (actManager != null) {
	            messageBuilder.append("Per-App Max Heap Size(MB): ") 
							  .append(actManager.getMemoryClass())
							  .append("\n");
	            
	            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	            actManager.getMemoryInfo(memInfo);
	            // availMem is in bytes; dividing by 1048576 gives MB, and the *100 / round / 100
	            // keeps two decimals, e.g. 1572864 bytes becomes 1.5.
	            final double availablePhoneMem = Math.round(memInfo.availMem/1048576.0*100.0)/100.0;

	            messageBuilder.append("Available Device Memory(MB): ")
							  .append(availablePhoneMem)
							  .append("\n");
	
	            // if low on memory add warning to description
	            if (memInfo.lowMemory) {
					  messageBuilder.append("Low memory state: ")
					                .append("threshold = ")
					                .append(memInfo.threshold)
					                .append("\n");
	            }

            } else {
	            // When the ActivityManager service is unavailable, the two memory lines are still
	            // written with "Currently Unknown", so the report keeps the same layout.
	            messageBuilder.append("Per-App Max Heap Size(MB): Currently Unknown")
							  .append("\n");
	            messageBuilder.append("Available Device Memory(MB): Currently Unknown")
							  .append("\n");
            }

            // disk usage and description
            messageBuilder.append(formatDiskUsage("Disk Usage (used/total): "));
            
            // dex build time
            try {
            	final ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 0);
            	// The timestamp of the classes.dex entry inside the installed APK stands in for
            	// the build time; the entry's time is read from its metadata, so it is still
            	// available after the file is closed.
            	final ZipFile zf = new ZipFile(appInfo.sourceDir);
				final ZipEntry ze = zf.getEntry("classes.dex");
				zf.close();
				long time = ze.getTime();
				String buildTime = SimpleDateFormat.getInstance().format(new java.util.Date(time));				
	            messageBuilder.append("Build Time: ").append(buildTime).append("\n");
            } catch (Exception e) {
                // If the APK has no classes.dex entry, ze is null and the resulting exception
                // lands here, so only the build time line is left out.
                Log.e("LanralorWeApiRequestSupportTask", "Could not get build time: " + e.getMessage());
            }

            // record the capabilities of the camera device.
            messageBuilder.append("\n")
                          .append(getCameraSizes());
            
            
            // Preferences and the stored log come last, after all device details, since they are
            // the longest parts of the message.
            messageBuilder.append("\n").append(preferenceString)
                          .append("\n\n").append(logString);
            
            jsonObj.put("message", messageBuilder.toString());
            jsonObj.put("contactEmail", this.contactEmail);
            jsonObj.put("phone", phone);
            jsonObj.put("version", versionString);
            
            try {
                SharedPreferences settings = 
                               PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
                // An empty string is sent when no "device_uid" preference has been stored.
                String deviceId = settings.getString("device_uid", ""); 
                jsonObj.put("deviceId", deviceId);
            } catch (Exception e) {
                Log.e("LanralorWeApiRequestSupportTask", "Could not get deviceId: " + e.getMessage());
            }

            // The debug key is only added when debug is true; otherwise it is absent from the JSON
            // entirely.
            if (this.debug) {
            	jsonObj.put("debug", true);
            }
            // The whole JSON object is encrypted with apiKey, so only the encrypted payload and
            // oemCode travel as plain form fields.
            String encrypted = CryptoUtil.encryptDESede(this.apiKey, jsonObj.toString());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("payload", encrypted));
            nameValuePairs.add(new BasicNameValuePair("oemCode", this.oemCode));
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            client = AndroidHttpClient.newInstance(this.userAgent);
            // Registers the https scheme on port 443 with the socket factory from SslSupport,
            // replacing the client's default for https requests.
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SslSupport.getSslSocketFactory(context), 443));
            
            HttpResponse response = client.execute(request);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            // Only the first line of the response body is parsed, so the server must answer with
            // single-line JSON holding an "errors" array; if that key is missing, getJSONArray
            // throws and the exception text becomes errorMessage.
            String json = reader.readLine();
            JSONTokener tokener = new JSONTokener(json);
            JSONObject finalResult = new JSONObject(tokener);
            if (finalResult != null) {
	            JSONArray errorsArr = finalResult.getJSONArray("errors");
	            if ((errorsArr != null) && (errorsArr.length() > 0)) {
	            	this.errorMessage = errorsArr.getString(0);
				}
            }
            
            // An error reported by the server takes precedence; the HTTP reason phrase is used
            // only when the body listed no errors but the status is not 200.
            if ((this.errorMessage == null) && (response.getStatusLine().getStatusCode() != 200)) {
            	this.errorMessage = "webapi RequestSupportTask error: " + response.getStatusLine().getReasonPhrase();
            	Log.e("LanralorWeApiRequestSupportTask", this.errorMessage);
            }
        } catch (Exception e) {
            this.errorMessage = "webapi RequestSupportTask exception: " + e;
            Log.e("LanralorWeApiRequestSupportTask", this.errorMessage);
        } finally {
        	// The client is closed in finally, whether the request succeeded or threw.
        	if (client != null) {
        		client.close();
        	}
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
    }
    
    /**
     * Returns the supported camera picture and preview sizes
     * 
     * @return
     */
    private String getCameraSizes() {
    	// An empty string is returned when no camera is found or it cannot be opened, so the
    	// report simply leaves out the camera lines.
    	String sizeInfo = "";
    	
        Camera camera = null;
        
		try {
	        camera = Camera.open();
	
	        // no camera was found.
	        if (camera == null) {
	            return sizeInfo;
	        }
		} catch (Exception e) {
	        return sizeInfo;
		}

        String photoSizeStr = "";
    	String previewSizeStr = "";
    	
        Parameters params = camera.getParameters();
        List sizeList = params.getSupportedPictureSizes();
        Iterator it = sizeList.iterator();
        while (it.hasNext()) {
            Size cSize = (Size) it.next();
            photoSizeStr += cSize.width + "x" + cSize.height + ", ";
        }
        // Each size is appended followed by ", ", and the substring drops the last two characters,
        // e.g. "640x480, 320x240, " becomes "640x480, 320x240".
        photoSizeStr = "Supported Photo Sizes: { " + photoSizeStr.substring(0, photoSizeStr.length() - 2) + " }\n";

        sizeList = params.getSupportedPreviewSizes();
        it = sizeList.iterator();
        while (it.hasNext()) {
            Size cSize = (Size) it.next();
            previewSizeStr += cSize.width + "x" + cSize.height + ", ";
        }
        previewSizeStr = "Supported Preview Sizes: { " + previewSizeStr.substring(0, previewSizeStr.length() - 2) + " }\n";
        
        sizeInfo = photoSizeStr + previewSizeStr; 

        // The camera is held open until both size lists have been read, then released.
        camera.release();
        return sizeInfo;
    }
    
    /**
     * Returns the current and max heap size
     * 
     * @param title
     * @return
     */
    private String formatHeapUsage(String title) {
    	// Native heap bytes are converted to kB and floored to one decimal, e.g. 1000000 bytes
    	// gives 976.5; the format pads the title to 30 characters so the lines align.
    	Double currentKb = Math.floor(Debug.getNativeHeapAllocatedSize() / 1024D * 10.0) / 10.0;
    	Double maxKb = Math.floor(Debug.getNativeHeapSize() / 1024D * 10.0) / 10.0;
    	return String.format("%-30s: %6.1f kB / %6.1f kB\n", title, currentKb, maxKb );
    }
    
    /**
     * Returns the used and total disk size
     * 
     * @param title
     * @return
     */
    private String formatDiskUsage(String title) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying, so a large volume such as 4096-byte
        // blocks times one million blocks does not overflow an int.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        long bytesTotal = (long)stat.getBlockSize() *(long)stat.getBlockCount();
        
        // Used space is total minus available, and both values are formatted into readable units
        // for the given context.
        return String.format("%-30s: %s / %s\n", title, 
                             Formatter.formatFileSize(context, bytesTotal - bytesAvailable), 
                             Formatter.formatFileSize(context, bytesTotal));
    }
    
	@Override
	protected Void doInBackground(String... userMessages) {
		// Runs off the UI thread; sendRequest always returns null, so all results travel through
		// errorMessage.
		return this.sendRequest(userMessages);
	}

    @Override
    protected void onPostExecute(Void result) {
		this.deliverResult(result);
    }

    protected void deliverResult(Void result) {

    	// Runs on the UI thread after the request; a null errorMessage tells the listener the
    	// request succeeded.
    	this.callback.onStatus(this.errorMessage);
    }

}
