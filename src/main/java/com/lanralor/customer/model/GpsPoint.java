/*
 * Holds one recorded position and turns lists of positions into an upload row. toContentValues
 * serializes the points through toJson, signs the JSON text with a SHA-256 hex digest, and fills
 * the upload settings from default preferences. It then stores the same JSON text under
 * surveyAnswerJSON.
 */
package com.lanralor.customer.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.CryptoUtil;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsPoint implements Serializable {
	public double latitude;
    public double longitude;
    public int accuracy;
    public long startTime;
    public long endTime;
    public String note;
    public float speed;
    public float bearing;
    public double altitude;
    
    public GpsPoint() { }
    
    /**
     * Accuracy is truncated to whole meters, so 12.9 becomes 12. Start and end both take the fix
     * time, so a point built here spans no time.
     */
    public GpsPoint(Location location) {
    	latitude  = location.getLatitude();
    	longitude = location.getLongitude();
    	accuracy  = (int) location.getAccuracy();
    	startTime = location.getTime();
    	endTime   = location.getTime();
    	speed     = location.getSpeed();
    	bearing   = location.getBearing();
    	altitude  = location.getAltitude();
    }
    
    static public ContentValues toContentValues(Context context, Vector gpsPoints) {
    	String dataAsString   = toJson(context, gpsPoints).toString();
    	UploadVO uploadVO 	  = new UploadVO();
    	uploadVO.fileType 	  = "tracking";
    	// The digest covers the exact bytes of the string later stored under surveyAnswerJSON,
    	// encoded with the platform default charset.
    	uploadVO.securitySignature = CryptoUtil.sha256Hex(dataAsString.getBytes());
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Each of these values is null when its key is absent from preferences.
    	uploadVO.oemCode   		= prefs.getString(ConfigKey.oem_code.toString(), null);
    	uploadVO.lanralorApiKey 	= prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
    	uploadVO.uploadUrl 		= prefs.getString(ConfigKey.lanralor_upload_url.toString(), null);
    	uploadVO.createdBy 		= prefs.getString("created_by", null);
    	uploadVO.createdBySubUser 	= prefs.getString("created_by_subuser", null);
    	ContentValues result 	= UploadVO.uploadToContentValues(uploadVO);
    	result.put("surveyAnswerJSON", dataAsString);
    	return result;
    }
    
    /**
     * Every element of gpsPoints must be a GpsPoint, or the cast throws ClassCastException. The
     * output has the shape {devices:[{id, label, gps:[[...], ...]}]}: one device whose id and
     * label are both the line-1 phone number.
     */
    public static JSONObject toJson(Context context, Vector gpsPoints) {
		JSONObject result = new JSONObject();
    	JSONObject device = new JSONObject();
    	try {
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		device.put("id",    tm.getLine1Number());
    		device.put("label", tm.getLine1Number());
    		JSONArray gpsArray    = new JSONArray();
    		for (int i = 0; i < gpsPoints.size(); i++) {
        		GpsPoint gpsPoint = (GpsPoint) gpsPoints.get(i);
    	    	// Each point becomes a nine-element array with no field names, so position alone
    	    	// identifies each value.
    	    	JSONArray gpsEntry = new JSONArray();
    			gpsEntry.put(gpsPoint.latitude);
    			gpsEntry.put(gpsPoint.longitude);
    			gpsEntry.put(gpsPoint.accuracy);
    			gpsEntry.put(gpsPoint.speed);
    			gpsEntry.put(gpsPoint.bearing);
    			gpsEntry.put(gpsPoint.altitude);
    			// Milliseconds become whole seconds by integer division, so 1,699 ms gives 1.
    			gpsEntry.put(gpsPoint.startTime / 1000L);
    			gpsEntry.put(gpsPoint.endTime   / 1000L);
    			gpsEntry.put(gpsPoint.note);
    			gpsArray.put(gpsEntry);
    		}
			device.put("gps", gpsArray);
    		JSONArray devices    = new JSONArray();
	    	devices.put(device);
	    	result.put("devices", devices);
    	} catch (JSONException je) {
    		Log.e("GPSInfo","toJSON exception: "+ je.getMessage()); 
    	}
   		return result;		    	
    } 
}
