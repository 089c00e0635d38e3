/*
 * Validates a user's credentials against the web service off the UI thread and reports the outcome
 * to an AuthListener. The constructor gathers device identifiers, and doInBackground hands the two
 * credential strings to validateUser, which calls AuthClient.authenticate. Only when that call
 * fails with an IOException does it fall back to a session cached on disk. The resulting session
 * and error text are kept in fields and passed back through onPostExecute to deliverResult on the
 * main thread.
 */
package com.lanralor.customer.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SslSupport;

import java.io.IOException;
import java.util.UUID;

import org.acra.ACRA;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ValidateTask extends AsyncTask {
    private Context context = null;
    private AuthClient apiClient;
    private UserInfo session = null;
    private AuthListener listener;
    private String deviceUid;
    private String hardwareId;
    private String deviceNickname;
    private SharedPreferences prefs;

    /**
     * Reads device_uid from default preferences and, if it is absent or empty, replaces it with
     * "android-" plus a random UUID, written back with a blocking commit so later tasks reuse the
     * same value.
     */
    public ValidateTask(Context appContext, AuthListener handler) {
        listener = handler;
        context  = appContext;
        apiClient = new AuthClient(appContext);

        // Device identifiers sent with the validation request
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs.contains("device_uid")) {
            deviceUid = prefs.getString("device_uid", "");
    	}
        // The serial is read only on API 9 and above; on older devices hardwareId stays null and
        // is sent as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { hardwareId = SslSupport.getDeviceSerial(); }
        if (prefs.contains("device_nickname")) {
            deviceNickname = prefs.getString("device_nickname", "");
        }

        if (TextUtils.isEmpty(deviceUid)){
        	deviceUid = "android-"+UUID.randomUUID().toString();
        	prefs.edit().putString("device_uid", deviceUid).commit();
        	Log.d("LanralorWebApiValidateTask", "We had a blank deviceId for validation task?!");
        }
    }

    /**
     * Logs to logcat and the DbLogger table, broadcasts <package>.WEB_SERVICE_ERROR, and returns
     * the user-facing text that validateUser stores as its error.
     */
    private String handleException(Exception e) {
        Log.e("LanralorWebApiValidateTask", "webapi validation exception: "+e.getMessage());
    	DbLogger.addLog(context.getContentResolver(), "webapi validation exception: "+e.getMessage());
    	context.sendBroadcast(new Intent(this.context.getPackageName()+".WEB_SERVICE_ERROR"));
        return "Error communicating with validation service. Please check your data connection and try again.";
    }

    /**
     * Accepts the cached session only if it has evidenceTypes and both the user name and password
     * match exactly, case included; otherwise session is left untouched. On a match the session is
     * flagged authenticated and installed as the app-wide UserInfo instance.
     */
    private void useCachedSession(String email, String password) {
        UserInfo cachedSession = UserInfo.loadFromFile(context);
        if (cachedSession.evidenceTypes == null) {
            return; // no session data,bail now
        }
        if ((email == null) || !email.equals(cachedSession.userName)) {
            return;
        }
        if ((password == null) || !password.equals(cachedSession.password)) {
            return;
        }
        session = cachedSession;
        session.authenticated = true;
        UserInfo.setInstance(context.getApplicationContext(), session);
    }

    /**
     * params[0] is the user name and params[1] the password. When authenticate returns without
     * throwing, the result is session.errorMessage, or null if no session came back.
     */
    protected String validateUser(String... params) {
        String error = null;
        try {
        	String gcmRegistrationId = com.google.android.gcm.GCMRegistrar.getRegistrationId(context);
            session = apiClient.authenticate(
        		params[0],params[1],deviceUid,hardwareId,deviceNickname,gcmRegistrationId
    		);
            if (session != null) {
                ACRA.getErrorReporter().putCustomData("email", session.userName);
            }
        } catch (JSONException e) {
            error = handleException(e);
        } catch (ClientProtocolException e) {
            error = handleException(e);
        } catch (IOException e) {
            error = handleException(e);
            // When the offline login succeeds, session is set but error still holds the
            // communication message, so the listener gets an authenticated session together with
            // that text.
            useCachedSession(params[0], params[1]);
            if (session == null) {
                error = "Offline validation failed. Please check the user ID and password, or try again with an Internet connection.";
            }
        }
        if ((session != null) && (error == null)) {
            return session.errorMessage;
        }
        return error;
    }

    protected void deliverResult(String error) {
        if ((session != null) && session.authenticated) {
        	// we might have been loading this from cached session
        	CertifiedLocationManager.getInstance(context.getApplicationContext()).loadPreferences();
        }

        if (listener != null) {
            listener.onAuthResult(session, error);
        }
    }

    protected void reportProgress(Void... units) {
        // nothing for now
    }

	/**
	 * The argument array must be a String[] for this cast to succeed.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return validateUser( (String[]) params );
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult( (String) result );
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		reportProgress( (Void[]) values );
	}
}
