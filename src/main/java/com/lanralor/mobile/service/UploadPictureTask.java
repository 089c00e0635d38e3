/*
 * Runs one upload off the main thread. doInBackground hands any passed file to uploadFiles.
 * uploadFiles picks a file or in-memory bytes to send, builds a JSON description of the upload
 * from the UploadVO and the device identifiers, and encrypts it with the upload's API key before
 * calling executeMultipartPost. That method posts a multipart form and turns the server's reply
 * into errorMessage, a field both methods share and that is reset at the start of each run.
 * Worker-thread messages reach the user as toasts through publishProgress, and the final
 * errorMessage, null on success, goes to the callback in onPostExecute.
 */
package com.lanralor.mobile.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;
import com.lanralor.survey.json.SurveyJson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: the parameters are treated as File objects, progress values as message strings
 * and the result as the error string.
 */
class UploadPictureTask extends AsyncTask {
	
	private String deviceId;
	private String phoneNumber;
	private String serialNumber;
	private int sdkVersion;
	/**
	 * Shared by every instance, and each constructor overwrites it with "mobile " plus the app's
	 * version name. If the lookup fails, it keeps whatever the initializer or an earlier task left
	 * there.
	 */
	public static String uploaderVersion = "mobile";
	private Context context;
	private MessageCallback callback;
	private UploadVO upload;
	/**
	 * Null means success; any non-null value is the text passed to the callback.
	 */
	private String errorMessage;

	public UploadPictureTask(Context context, UploadVO upload, MessageCallback callback, String deviceId, String phoneNumber, String serialNumber) {
		this.context = context;
        this.upload = upload;
        this.callback = callback;
        this.deviceId = deviceId;
        this.phoneNumber = phoneNumber;
        this.serialNumber = serialNumber;
        // Captured once at construction and sent unchanged as the payload's sdkVersion.
        this.sdkVersion = Build.VERSION.SDK_INT;
        try {
        	uploaderVersion = "mobile " + this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        	Log.e("PrvUploadPictureTask", "Could not retrieve app version from PackageInfo.");
        	DbLogger.addLog(this.context.getContentResolver(), "Could not retrieve app version from PackageInfo:" + e);
        }
    }
	
	/**
	 * Decodes the whole entity into one String, using the charset from its Content-Type or the
	 * HTTP default charset when none is declared. A null content stream yields "".
	 */
	private static String readResponseBody(HttpEntity entity) throws IOException {
        final int bufferSize = 1024;
        final int twoGb = Integer.MAX_VALUE;
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        // getContentLength returns -1 when the length is unknown, so chunked replies pass this
        // check; only a declared length above 2147483647 is rejected.
        if (entity.getContentLength() > twoGb) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharset(entity);
        if (charset == null) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[bufferSize];
            int l;
            // Reads in 1024-char chunks until read returns -1, and the finally block closes the
            // reader even if a read throws.
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
			reader.close();
        }
        return buffer.toString();
    }
	
	/**
	 * Returns nothing; its outcome is left in errorMessage, which stays null only for a 200 reply
	 * whose JSON reports no failure.
	 */
	private void executeMultipartPost(String uploadUrl, String jsonPayload, File imageFile, byte[] fileContent, String fileName) {
		AndroidHttpClient client = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String survey_label = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
		try {
			client = AndroidHttpClient.newInstance("PruvanMobile3");
			// Register the app's SSL socket factory for https
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SslSupport.getSslSocketFactory(context), 443));
			client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109); // Use RFC 2109 cookie handling
			// Connect timeout is 20 s and read timeout is 90 s, both in milliseconds.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 90000);
			HttpPost post = new HttpPost(uploadUrl);
			MultipartEntity mpEntity = new MultipartEntity();
			// A disk file wins over byte content; when both are null the form carries no file part
			// at all, as for completion uploads.
			if (imageFile != null) {
				ContentBody cbFile = new FileBody(imageFile);
				mpEntity.addPart("file", cbFile); 
			} else if (fileContent != null) {
				mpEntity.addPart("file", new ByteArrayBody(fileContent, fileName));
			}
			ContentBody cbPayload = new StringBody(jsonPayload);
			mpEntity.addPart("payload", cbPayload);
			
			//Adding OEM info to multipartEntity
			ContentBody cbOemCode = new StringBody(upload.oemCode);
			// oemCode is sent here in clear and also inside the encrypted payload.
			mpEntity.addPart("oemCode", cbOemCode);
			
			post.setEntity(mpEntity);
			HttpResponse response = client.execute(post);
			if (response != null && response.getStatusLine() != null) {
				// A non-200 status keeps only the reason phrase and never reads the body.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					errorMessage = response.getStatusLine().getReasonPhrase();
				} else {
				 	errorMessage = null;
	                //Read the response
	                String response_text = readResponseBody(response.getEntity());
	                try {
	                	JSONObject jObj = new JSONObject(response_text);
	                	// getJSONArray throws when "errors" is absent, so a 200 reply without that
	                	// array becomes the JSON parse error message, and the checks below are
	                	// skipped.
	                	JSONArray errors = jObj.getJSONArray("errors");
	                	// Check the 'uploaded' attribute
	                	if (jObj.has("uploaded") && jObj.getBoolean("uploaded") == false) {
	                		errorMessage = "Server marked upload as failed"; 
	                	}
	                	// Check for a 'validation' object
	                	if (jObj.has("validation") && jObj.getJSONObject("validation") != null) {
	                		// Only the in-memory UploadVO is changed here; persisting the status
	                		// is left to whoever holds this object.
	                		upload.uploadStatus = "UPLOAD_ERROR";
	                		
	                		errorMessage = survey_label + " validation errors, please select 'Retry' to correct your " + survey_label.toLowerCase() + ".";
	                		
	                		try {
	                			JSONObject surveyObj = jObj.getJSONObject("validation");
	                			if (surveyObj.has("meta")) {
	                				JSONObject metaObj = surveyObj.getJSONObject("meta");
	                				// Gives saved validation answers a createdBy marker when the
	                				// server sent none.
	                				if (!metaObj.has("createdBy")) {
	                					metaObj.put("createdBy", "validationError");
	                				}
	                			}
	                			// The URI is built from the upload's row id, so the returned
	                			// answers are stored against this upload's record.
	                			Uri itemUri = ContentUris.withAppendedId(UploadsProvider.contentUri, upload._id);
								SurveyJson.saveAnswers(context, surveyObj, itemUri.toString());
							} catch (Exception e) {
								// This runs on the worker thread, so the toast is shown from onProgressUpdate.
								publishProgress("Could not save " + survey_label.toLowerCase() + " validation response: " + e.getMessage());
							}
	                	}
	                	if (errors != null && errors.length() > 0) {
	                		errorMessage = errors.getString(0);
	                	}
	                } catch (JSONException e) {
	                	errorMessage = "JSON Error parsing upload HTTP response: " + e.getMessage();
	                }
				}
			}
		} catch (UnsupportedEncodingException e) {
			if (errorMessage != "") {
				errorMessage = "Communication error.  Please try again later.";
			}
			Log.e("PrvUploadPictureTask", "UploadService.executeMultipartPost: UnsupportedEncodingException : " + e);
			DbLogger.addLog(context.getContentResolver(), "UploadService.executeMultipartPost: UnsupportedEncodingException : " + e);
		} catch (ClientProtocolException e) {
			if (errorMessage != "") {
				errorMessage = "Communication error.  Please try again later.";
			}
			Log.e("PrvUploadPictureTask", "UploadService.executeMultipartPost: ClientProtocolException : " + e);
			DbLogger.addLog(context.getContentResolver(), "UploadService.executeMultipartPost: ClientProtocolException : " + e);
		} catch (IOException e) {
			if (errorMessage != "") {
				errorMessage = "Communication error.  Please try again later.";
			}
			// String.valueOf turns a null cause into the text "null" instead of throwing.
			String cause = String.valueOf(e.getCause());
			String errMsg = "UploadService.executeMultipartPost: IOException: " + e.getMessage() + ", cause: " + cause;
			DbLogger.addLog(context.getContentResolver(), errMsg);
			// Broadcast the web service error
			context.sendBroadcast(new Intent(context.getPackageName() + ".WEB_SERVICE_ERROR"));
		} finally {
			// The client is closed on every path, including after the exceptions handled above.
			if (client != null) {
				client.close();
			}
		}
	}
	
	/**
	 * Returns the charset parameter of the first Content-Type element. For example, "text/html;
	 * charset=UTF-8" gives "UTF-8", and a header without that parameter, or no header, gives null.
	 */
	private static String getContentCharset (HttpEntity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {	
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}
	
	/**
	 * Chooses what to send: a passed file, generated JSON bytes for survey or tracking uploads,
	 * the file at upload.filePath, or nothing for completion uploads. It then encrypts the payload
	 * and posts it. It returns errorMessage, or a path message when the stored file is missing, in
	 * which case nothing is posted.
	 */
	protected String uploadFiles(File... files) {
		errorMessage = null;
		String fileName = null;
		byte[] fileContent = null;
		File uploadFile = null;

    	// A caller-supplied file skips the signature check, so upload.tainted keeps its earlier
    	// value.
    	if (files != null && files.length > 0) {
    		uploadFile = files[0];
    	} else if (!upload.fileType.equalsIgnoreCase("completion")) {
    		// Make sure the file exists
    		File tmp = null;
    		if (upload.fileType.equalsIgnoreCase("survey")) {
    			// The millisecond clock makes the name, so a survey sent at 12345 ms becomes
    			// survey_12345.json. Both survey and tracking send surveyAnswerJson as bytes in
    			// the platform default charset.
    			fileName = "survey_" + Long.toString(System.currentTimeMillis()) + ".json";
    			fileContent = upload.surveyAnswerJson.getBytes();
    		} else if (upload.fileType.equalsIgnoreCase("tracking")) {
    			fileName = "gps" + Long.toString(System.currentTimeMillis()) + ".json";
    			fileContent = upload.surveyAnswerJson.getBytes();
    		} else {
    			tmp = new File(upload.filePath);
        		if (tmp == null || tmp.exists() == false) {
        			return "Could not read file path: " + upload.filePath;
        		} else {
        			uploadFile = tmp;
        			
        			// Compute the Security Signature
        			String computedSig = CryptoUtil.sha256FileHex(uploadFile);
        			// tainted becomes false only when both hashes exist and match exactly as
        			// strings; a missing hash on either side marks the upload tainted.
        			if (computedSig != null && upload.securitySignature != null && computedSig.compareTo(upload.securitySignature) == 0) {
        				upload.tainted = false;
        			} else {
        				upload.tainted = true;
        			}
        		}
    		}
    	}
    	JSONObject jsonPayload = new JSONObject();
    	try {
    		// Build the upload payload
    		jsonPayload.put("deviceName", Build.MODEL);
    		jsonPayload.put("oemCode", upload.oemCode);
    		jsonPayload.put("securitySignature", upload.securitySignature);
    		// Sent as the inverse of tainted, so a matching signature reports true.
    		jsonPayload.put("authenticated", (upload.tainted == false));
    		jsonPayload.put("uuid", upload.getUUID());
    		jsonPayload.put("parentUuid", upload.parentId);
    		jsonPayload.put("template", upload.surveyTemplateId);
    		jsonPayload.put("bookmark", upload.surveyQuestionId);
    		jsonPayload.put("evidenceType", upload.evidenceType);
    		jsonPayload.put("fileType", upload.fileType);
    		jsonPayload.put("uploaderVersion", uploaderVersion);
    		jsonPayload.put("gpsLatitude", upload.gpsLatitude);
    		jsonPayload.put("gpsLongitude", upload.gpsLongitude);
    		jsonPayload.put("gpsTimestamp", upload.gpsTimestamp);
    		jsonPayload.put("gpsAccuracy", upload.gpsAccuracy);
    		jsonPayload.put("csrTimeStampSource", "mobile");
    		jsonPayload.put("csrLocationSource", "mobile");
    		jsonPayload.put("locationDifference", upload.locationDifference);
    		jsonPayload.put("status", "initialUpload");
    		jsonPayload.put("notes", upload.notes);
    		jsonPayload.put("key0", upload.key0);
    		jsonPayload.put("key1", upload.key1);
    		jsonPayload.put("key2", upload.key2);
    		jsonPayload.put("key3", upload.key3);
    		jsonPayload.put("key4", upload.key4);
    		jsonPayload.put("key5", upload.key5);
    		jsonPayload.put("clientCode", upload.clientCode);
    		// Adds keys attribute1 through attribute30 from getAttribute(1) to getAttribute(30).
    		for (int i = 1; i <= 30; i++) {
    			jsonPayload.put("attribute" + i, upload.getAttribute(i));
    		}
    		jsonPayload.put("createdBy", upload.createdBy);
    		jsonPayload.put("createdBySubUser", upload.createdBySubUser);
    		
    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    		String saved_device_id = sharedPrefs.getString("device_uid", "");
    		// An empty deviceId falls back to the stored device_uid preference, and an empty
    		// phoneNumber is filled from that same preference.
    		if (!TextUtils.isEmpty(deviceId)) {
    			jsonPayload.put("deviceId", deviceId);
    		} else {
    			jsonPayload.put("deviceId", saved_device_id); 
    		}
    		if (!TextUtils.isEmpty(phoneNumber)) {
    			jsonPayload.put("phoneNumber", phoneNumber);
    		} else {
    			jsonPayload.put("phoneNumber", saved_device_id); 
    		}
    		// Unlike the two keys above, serialNumber has no fallback and is left out when empty.
    		if (!TextUtils.isEmpty(serialNumber)) {
    			jsonPayload.put("serialNumber", serialNumber); 
    		}
    		jsonPayload.put("sdkVersion", sdkVersion);
    		jsonPayload.put("source", upload.source);
    	} catch (JSONException je) {
    		Log.e("PrvUploadPictureTask", "UploadPictureTask.doInBackground JSONException: " + je);
    		DbLogger.addLog(context.getContentResolver(), "UploadPictureTask.doInBackground JSONException: " + je);
    	}
    	// The whole JSON text is encrypted with this upload's API key, and the resulting string
    	// becomes the "payload" form part.
    	String encodedJson = CryptoUtil.encryptDESede(upload.lanralorApiKey, jsonPayload.toString());
	    try {
	        executeMultipartPost(upload.uploadUrl, encodedJson, uploadFile, fileContent, fileName);
	    } catch (Exception e) {
	        errorMessage = "Upload Exception: " + e.toString();
	        Log.e("PrvUploadPictureTask", "Exception in UploadPictureTask()", e);
	        DbLogger.addLog(context.getContentResolver(), "Exception in UploadPictureTask(): " + e);
        }
	    finally {
	    	// Survey uploads set uploadFile only when a file was passed in, so only that
	    	// caller-supplied file is deleted, after the post whatever its outcome.
	    	if (uploadFile != null && upload != null && upload.fileType.equalsIgnoreCase("survey")) {
	    		try {
	    			uploadFile.delete();
	    		} catch (Exception e) {
	    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    			String survey_label = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
	    			publishProgress("Could not delete " + survey_label + " temp file: " + e.getMessage());
	    		}
	    	}
	    }
	    return errorMessage;
    }
	
	protected void reportResult(String httpResult) {
    	callback.onMessage(httpResult);
    }
	
	/**
	 * Calling execute with no arguments gives an empty array, which lets uploadFiles choose its
	 * source from the UploadVO.
	 */
	@Override
	protected Object doInBackground(Object... files) {
    	// Upload files based on url
    	return uploadFiles((File[])files);
    }
	
	@Override
	protected void onProgressUpdate(Object... messages) {
		// Runs on the main thread, which is why worker code reports through publishProgress; only
		// the first message of each call is shown.
		Toast.makeText(context, (String) messages[0], Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onPostExecute(Object result) {
    	// A null result reaches the callback when the upload succeeded.
    	reportResult((String)result);
    }
}
