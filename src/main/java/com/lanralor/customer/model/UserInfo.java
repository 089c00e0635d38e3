/*
 * Holds the signed-in user's name, password, authentication result, privileges and server-sent
 * version limits as one shared instance, persisted by Java serialization to a private file named
 * after the package plus ".user". getInstance loads that file on first use.
 * parseValidationResponse fills a UserInfo from the server's validation JSON and writes UI
 * settings to the default SharedPreferences. It stores the result through setInstance, which
 * replaces the shared instance and rewrites the file. When the file's class can't be resolved,
 * loadFromPreferences rebuilds the credentials from SharedPreferences instead.
 */
package com.lanralor.customer.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.DbLogger;

public class UserInfo implements Serializable {

    /**
     * Static, so serialization never writes it; it is assigned only by getInstance, setInstance
     * and loadFromPreferences.
     */
    private static UserInfo instance;

    /**
     * Both stay 0 until a validation response carries them in uiConfig.
     */
    public int requiredMinimumVersion = 0;
    public int suggestedMinimumVersion = 0;
    // privilege name -> granted
    private HashMap<String, Boolean> privileges;
    public String entity;
    public String userName;
    public String password;
    public long validatedTimeMillis = 0; // time the user was last validated
    public boolean authenticated = false;
    public String errorMessage = null;
    /**
     * Raw list holding the string form of each uiConfig evidenceTypes entry; null until a response
     * supplies them.
     */
    public ArrayList evidenceTypes;


    /**
     * Private, so objects come only from loadFromFile, loadFromPreferences or deserialization.
     * Deserialization skips this constructor and restores privileges from the stream.
     */
    private UserInfo() {
        privileges = new HashMap<>();
    }


    /**
     * Returns instance of singleton
     * @return UserInfo
     */
    public static UserInfo getInstance(final Context context) {
        // Loaded once on first call. A missing or unreadable file yields an empty UserInfo, not
        // null.
        if (instance == null) {
            instance = loadFromFile(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Parses the validation response into the given UserInfo
     *
     * @param json
     * @return
     * @throws JSONException
     */
    public static final UserInfo parseValidationResponse(Context context, UserInfo userInfo, String json) throws JSONException {

        // Cleared first, so a response without a usable auth block leaves the user
        // unauthenticated.
        userInfo.authenticated = false;

        JSONTokener jsonTokener = new JSONTokener(json);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // getJSONArray throws JSONException when "errors" is absent or not an array, so the key
        // must be present even when empty. Only the first error's text is kept.
        JSONArray errors = jsonObject.getJSONArray("errors");
        if ((errors != null) && (errors.length() > 0)) {
            userInfo.errorMessage = errors.getString(0);
            DbLogger.addLog(context.getContentResolver(), "validate server error: " + userInfo.errorMessage);
            userInfo.authenticated = false;
            setInstance(context, userInfo);
        } else { // no errors
            if (!jsonObject.isNull("auth")) {
                JSONObject auth = jsonObject.getJSONObject("auth");
                // Any non-empty auth type counts as authenticated; its value is not checked
                // further.
                if (auth.has("type") && !TextUtils.isEmpty(auth.getString("type"))) {
                    userInfo.authenticated = true;
                    userInfo.errorMessage = null;

                    if (auth.has("entity")) {
                        userInfo.entity = auth.getString("entity");
                    }
                }
            }

            // If parsing throws from here on, the caller's object keeps the fields already changed
            // but is neither saved nor made the shared instance.
            if (userInfo.authenticated) {
                // now the users privileges
                if (!jsonObject.isNull("privs")) {
                    JSONObject privs = jsonObject.getJSONObject("privs");
                    Iterator privsIterator = privs.keys();
                    while (privsIterator.hasNext()) {
                        String privilegeKey = (String) privsIterator.next();
                        // Entries are added or overwritten, so privileges missing from this
                        // response keep their earlier values. getBoolean throws JSONException for
                        // a value that is neither a boolean nor "true" or "false".
                        userInfo.setPrivilege(privilegeKey, privs.getBoolean((privilegeKey)));
                    }
                }

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = sharedPrefs.edit();

                if(!jsonObject.isNull("uiConfig")) {
                    JSONObject uiConfig = jsonObject.getJSONObject("uiConfig");
                    if (uiConfig.has("requiredMinimumVersion")) {
                        userInfo.requiredMinimumVersion = uiConfig.getInt("requiredMinimumVersion");
                    }
                    if (uiConfig.has("suggestedMinimumVersion")) {
                        userInfo.suggestedMinimumVersion = uiConfig.getInt("suggestedMinimumVersion");
                    }

                    // Unlike the version keys, certifiedAccuracy, certifiedRange and
                    // workOrderRefreshMinutes are read without a has check. A uiConfig missing any
                    // of them throws JSONException before the preferences are committed.
                    int certifiedAccuracyFeet = uiConfig.getInt("certifiedAccuracy");
                    int certifiedRangeFeet = uiConfig.getInt("certifiedRange");
                    edit.putInt(ConfigKey.certified_accuracy_feet.toString(), certifiedAccuracyFeet);
                    edit.putInt(ConfigKey.certified_range_feet.toString(), certifiedRangeFeet);

                    edit.putInt(ConfigKey.force_work_order_refresh_minutes.toString(), uiConfig.getInt("workOrderRefreshMinutes"));

                    if(uiConfig.has("wo_label")) {
                        edit.putString(ConfigKey.wo_label.toString(), uiConfig.getString("wo_label"));
                    }
                    if(uiConfig.has("service_label")) {
                        edit.putString(ConfigKey.service_label.toString(), uiConfig.getString("service_label"));
                    }
                    if(uiConfig.has("survey_label")) {
                        edit.putString(ConfigKey.survey_label.toString(), uiConfig.getString("survey_label"));
                    }
                    if(uiConfig.has("evidenceType_label")) {
                        edit.putString(ConfigKey.evidence_type_label.toString(), uiConfig.getString("evidenceType_label"));
                    }

                    if( uiConfig.has("evidenceTypes")) {
                        // getString returns the JSON text when the value is an array, so both a
                        // real array and a string holding array text parse here.
                        JSONArray array = new JSONArray(uiConfig.getString("evidenceTypes"));
                        userInfo.evidenceTypes = new ArrayList(array.length());
                        for(int i=0; i<array.length(); i++) {
                            userInfo.evidenceTypes.add(array.getString(i));
                        }
                    }
                }

                // user credentials
                edit.putString("username", userInfo.userName);

                // retry the commit a few times before giving up
                int commitAttemptCount = 0;
                // The count is checked before each commit, so there are at most five attempts. If
                // every commit fails, they run at counts 0 through 4, each failure is logged, and
                // the loop stops at 5. Parsing then goes on even though the settings were not
                // written.
                while (commitAttemptCount <= 4
                        && !edit.commit()) {
                    DbLogger.addLog(context.getContentResolver(), "UserInfo: commit() failure.");
                    ++commitAttemptCount;
                }


                // record time user was last validated
                userInfo.validatedTimeMillis = System.currentTimeMillis();

                setInstance(context, userInfo);
            } else {
                DbLogger.addLog(context.getContentResolver(), "user validation failed");
                // Saved even though validation failed, with authenticated false; errorMessage
                // keeps whatever the object already held.
                setInstance(context, userInfo);
            }
        }
        return userInfo;
    }

    public static void setInstance(Context context, UserInfo userInfo) {
        // The file is rewritten on every call, failed validations included.
        instance = userInfo;
        saveToFile(context.getApplicationContext(), userInfo);
    }

    public static final UserInfo loadFromFile(Context context) {
        // Populate previous fields, if they exist
        UserInfo userInfo = new UserInfo();
        try (FileInputStream fis = context.openFileInput(context.getPackageName() + ".user");
            ObjectInputStream ois = new ObjectInputStream(fis)) {
            userInfo = (UserInfo)ois.readObject();
        } catch (FileNotFoundException e) {
            DbLogger.addLog(context.getContentResolver(), "No userInfo file found: " + e.getMessage());
        } catch (IOException e) {
            // The empty object created above is returned, so the user has no credentials.
            DbLogger.addLog(context.getContentResolver(), "IOException reading user from file: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            DbLogger.addLog(context.getContentResolver(), "ClassNotFoundException reading user from file: " + e.getMessage());
            // With forceInstanceCreation true, loadFromPreferences assigns a new static instance.
            // The getInstance call below therefore returns that instance at once instead of
            // calling back into this method.
            userInfo.loadFromPreferences(context, true);
            userInfo = getInstance(context);
        }

        return userInfo;
    }

    private static final void saveToFile(Context context, UserInfo userInfo) {
        // A private file; it overwrites any earlier one.
        try (FileOutputStream fos = context.openFileOutput(
                    context.getPackageName() + ".user", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(userInfo);
        } catch (FileNotFoundException e) {
            DbLogger.addLog(context.getContentResolver(), "FileNotFoundException saving user to file: " + e.getMessage());
        } catch (IOException e) {
            DbLogger.addLog(context.getContentResolver(), "IOException saving user to file: " + e.getMessage());
        }
    }

    /**
     * Returns the stored value of a privilege
     * @param privilegeName
     * @return the stored value, or false if the privilege is not set
     */
    public Boolean getPrivilege(String privilegeName) {
        // A key mapped to null returns null, because containsKey is still true; only absent keys
        // give false.
        if (privileges.containsKey(privilegeName)) {
            return privileges.get(privilegeName);
        } else {
            return false;
        }
    }

    public void loadFromPreferences(Context context, boolean forceInstanceCreation) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Values are trimmed, and a missing key gives an empty string.
        String username = sharedPrefs.getString("username", "").trim();

        String password = "";
        try {
            password = sharedPrefs.getString("password", "").trim();
        } catch (ClassCastException e) {
            // the password may be stored as an integer
            try {
                // If the int read fails as well, password stays empty.
                password = Integer.toString(sharedPrefs.getInt("password", 0));
            } catch (Exception ignored) {
            }
        }

        // Without forceInstanceCreation, the existing static instance is reused and keeps its
        // userName, so it must already be non-null; only the password changes.
        if (forceInstanceCreation) {
            instance = new UserInfo();
            instance.userName = username;
        }
        instance.password = password;
        setInstance(context, instance);
    }


    public boolean hasCredentials() {
        // Reads the static instance, not this object, so it answers for whichever UserInfo is
        // shared.
        return !TextUtils.isEmpty(instance.userName) && !TextUtils.isEmpty(instance.password);
    }

    /**
     * last time a work order refresh was completed
     * @param sharedPrefs
     * @return
     */
    public long getLastWoRefreshTime(SharedPreferences sharedPrefs) {
        // Returns 0 when no refresh has been recorded.
        return sharedPrefs.getLong("lastWoRefreshTimeMS", 0);
    }

    public void saveLastWoRefreshTime(SharedPreferences sharedPrefs) {
        // commit writes synchronously, and its result is ignored.
        sharedPrefs.edit().putLong("lastWoRefreshTimeMS", System.currentTimeMillis()).commit();
    }

    public void setPrivilege(String privName, Boolean privValue) {
        privileges.put(privName, privValue);
    }

}
