package com.lanralor.mobile.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads app configuration into the default SharedPreferences from the bundled config.json, a JSON
 * string or key=value lines, and can dump the stored values for logs.
 */
public class ConfigLoader {

	/**
	 * Retrieve a "pretty" list of all of the SharedPreferences data, sorted by key name:
	 * 
	 *   key1 = value1
	 *   key2 = value2
	 *   key3 = value3
	 */
    public static String dumpPreferences(Context context) {
    	StringBuilder dump = new StringBuilder();
    	SharedPreferences lanralorPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String,?> keyMap = lanralorPrefs.getAll();
        TreeMap<String,?> sortedKeyMap = new TreeMap<String,Object>(keyMap);
        Set<String> keys = sortedKeyMap.keySet();
        // Keys are visited in sorted order. Values are read from the unsorted map, which holds the
        // same entries.
        for (String key : keys) {
            Object configValue = keyMap.get(key);
            String configValueString = configValue.toString();
            // Special-case for API key so we don't display the full thing in logs.
            if(key.equalsIgnoreCase(ConfigKey.lanralor_api_key.toString())) {
            	// At most the first four characters of the API key are kept, and a password is masked
            	// entirely. Key matching ignores case.
            	configValueString = configValueString.substring(0, Math.min(4, configValueString.length())) + "********";
            }
            if(key.equalsIgnoreCase("password")) {
            	configValueString = "********";
            }
            dump.append(key);
            dump.append(" = ");
            dump.append(configValueString);
            dump.append("\n");
        }
        return dump.toString();
    }

	/**
	 * Parse a JSON object set of configuration properties and save them to the SharedPreferences database.
	 * @param context The Context
	 * @param json A JSONObject with the configuration settings.
	 * @param startup Whether or not this is called at app boot
	 * @return A HashMap containing every config key name found in the JSON object for validation purposes
	 */
	private static HashMap applyJsonConfig(Context context, JSONObject json, Boolean startup) {
		SharedPreferences lanralorPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		HashMap keysFound = new HashMap<String, Boolean>(); // Keep a list of all keys found in config so we can check for missing config values.

		SharedPreferences.Editor editControl = lanralorPrefs.edit();
		
		// Get a list of the entries in the config keyValue database so we don't run blindly over them.
		Map<String,?> keyValueMap = lanralorPrefs.getAll();
		// If versionCode has changed, re-import the full configuration to get new changes installed
		int loadedVersion = 0;
		// A changed or unreadable versionCode turns startup off, so every recognized key is
		// re-imported and stored values are overwritten. The new versionCode goes into the same
		// commit as the config.
		try {
			loadedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			int storedVersion = lanralorPrefs.getInt("versionCode", 0);
			
			if (storedVersion!= loadedVersion) {
				startup = false;
				editControl.putInt("versionCode", loadedVersion);
			}
		} catch (PackageManager.NameNotFoundException e) {
			DbLogger.addLog(context.getContentResolver(), "loadConfigJson could not retrieve app version from PackageInfo.");
			Log.e("loadConfigJson", "Could not retrieve app version from PackageInfo.");
			startup = false;
		}

		// Stuff all of the config keys from the JSON object into a flat HashMap
		Iterator<String> i = json.keys();
		while(i.hasNext()) {
			String key = i.next();
			// Every key is recorded, including unknown ones and ones skipped at startup, so the
			// missing-key check only reports keys absent from the JSON itself.
			keysFound.put(key, true);
			// At startup, only import new keys to avoid overwriting user settings (though we may no longer use the old value...)
			if (!startup || !keyValueMap.containsKey(key)) {
					// Look for valid configuration keys when importing; valueOf throws for unknown keys.
					// The credentials (username, password) are not ConfigKeys but are accepted too.
					try {
						if (!key.equalsIgnoreCase("username") && !key.equalsIgnoreCase("password"))
							ConfigKey.valueOf(key);
						try {
							Object objectValue = json.get(key);
							Class c = objectValue.getClass();
							// Force password/crew to be a string in case it is numeric
							if (key.equalsIgnoreCase("password")|| key.equalsIgnoreCase("crew")) {
								// getString turns a numeric value such as 1234 into "1234", so
								// these keys are always stored as strings.
								editControl.putString(key, json.getString(key));
							}
							else if (c.equals(String.class)) {
								editControl.putString(key, json.getString(key));
							} else if (c.equals(Boolean.class)) {
								editControl.putBoolean(key, json.getBoolean(key));
							} else if (c.equals(Integer.class)) {
								editControl.putInt(key, json.getInt(key));
							} else if ((c.equals(JSONObject.class) || (c.equals(JSONArray.class)))) {
								// Objects and arrays are stored as their JSON text.
								editControl.putString(key, json.getString(key));
							} else {
								// Any other value class, such as a decimal or JSON null, is
								// reported and nothing is stored for that key.
								Toast.makeText(context, "Unknown configuration value class: " + key, Toast.LENGTH_LONG).show();
								Log.e("LanralorConfig", "Unknown configuration value class: " + key);
							}
						} catch (JSONException e) {
							Toast.makeText(context, "JSON error in configuration key: " + key +" error: " + e.getMessage(),
									Toast.LENGTH_LONG).show();
							Log.e("LanralorConfig", "JSON error in configuration key: " + key + " error: " + e.getMessage());
						}
					} catch(IllegalArgumentException e) {
						Toast.makeText(context, "Unknown configuration key: " + key, Toast.LENGTH_LONG).show();
						Log.e("LanralorConfig", "Unknown configuration key: " + key);
					}
			}
		}
		// A bad or unknown key does not block the others. All accepted values are committed
		// together.
		commitWithRetry(editControl,context);
		return keysFound;

	}

	/**
	 * Do all of the heavy lifting to load the configuration file.
	 * @param context The current Context
	 */
	public static void loadConfigFile(Context context, Boolean startup) {
		HashMap<String, Boolean> keysFound = new HashMap<String, Boolean>(); // Keep a list of all keys found in config so we can check for missing config values.

		// Load project-specific configuration parameters if they exist:
		//   First, read config/config.json into our SharedPreferences
		JSONObject json;
		String configData = "";
		try {
			// A missing asset returns early with a toast, before the missing-key check runs.
			configData = readAsset(context, "config/config.json");
		} catch (IOException e) {
			Toast.makeText(context, "Missing configuration file assets/config/config.json", Toast.LENGTH_LONG)
					.show();
			Log.e("LanralorConfig", "Configuration file IOException: " + e.getMessage());
			return;
		}
		// Do the heaving lifting (water carrying, whatever)
		try {
			json = new JSONObject(configData);
            // If parsing fails, keysFound stays empty and every ConfigKey is then reported as
            // missing.
            keysFound = applyJsonConfig(context, json, startup);			
		} catch (JSONException e) {
			Toast.makeText(context, "Invalid configuration JSON: " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			Log.e("LanralorConfig", "Invalid configuration JSON: " + e.getMessage());
		}

		// Check for missing configuration options:
		ConfigKey[] configKeys = ConfigKey.values();
		// This only warns. No default value is written for a missing key.
		for (ConfigKey key : configKeys) {
			if (!keysFound.containsKey(key.toString())) {
				Toast.makeText(context, "No configuration specified for key: " + key.toString(), Toast.LENGTH_LONG)
						.show();
				Log.e("LanralorConfig", "No configuration specified for key: " + key.toString());
			}
		}
	}

	/**
	 * Commits the editor, retrying on failure: one attempt plus up to four retries, so at most
	 * five commits, each failure logged. After the last failure it returns without any further
	 * signal.
	 */
	private static void commitWithRetry(SharedPreferences.Editor ed,Context context)
	{
		int maxTries=4;
		boolean retval=false;
		int tries=0;
		do {
			retval=ed.commit();
			if(!retval)
			{
				DbLogger.addLog(context.getContentResolver(), "LanralorConfig: commit() failure");

			}
		}
		while(!retval && (tries++<maxTries) );

	}


	// Loads an arbitrary configuration object in this JSON format: {"string":"abc","int":"123","boolean":"true"}. Doesn't care about the order or how many keys, but the value types need to match.
	public static void loadConfigString(Context context, String jsonAsString) {
		if ((context == null) || (jsonAsString == null)) {
			return;
		}
		boolean failedJsonParse=false;
		try
		{
		JSONObject json = new JSONObject(jsonAsString);
		// With startup false, every recognized key in the string overwrites its stored value.
		applyJsonConfig(context, json, false);
		} catch (JSONException e) {
			Log.e("LanralorConfig", "Invalid configuration JSON: " + e.getMessage());			
			failedJsonParse=true;
		}

		if(failedJsonParse)
		{
			// Text that is not valid JSON is retried as key=value lines.
			applyPropertyLines(context, jsonAsString);
		}
	}

	/**
	 * Delete the stored surveys and reset the work order refresh time and the user validation state.
	 * 
	 * @param context The Context from which the preferences will be reset.
	 */
	public static void resetPreferences(Context context) {
		SharedPreferences lanralorPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = lanralorPrefs.edit();
		ContentResolver resolver = context.getContentResolver();
		// The null selection deletes every survey row.
		resolver.delete(SurveyProvider.contentUri, null, null);
		// Set the "last work order fetch" to zero to force a reload of the work orders.
		prefEditor.putLong("lastWoRefreshTimeMS", 0);
		prefEditor.putString("created_by", "UNVALIDATED USER");
		prefEditor.putString("created_by_subuser", "UNVALIDATED USER");
		// This is committed before UserInfo reloads, so the reload reads the reset values.
		commitWithRetry(prefEditor,context);
		UserInfo.getInstance(context).authenticated = false;
		UserInfo.getInstance(context).loadFromPreferences(context, false);
	}

	// Loads configuration properties that look like this:
	// lanralor_api_key = abc123
	private static void applyPropertyLines(Context context, String propertyString) {
		String[] lines = propertyString.split("\n");
		if ((lines == null) || (lines.length <= 0))
			return;
		SharedPreferences lanralorPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = lanralorPrefs.edit();

		// Unlike the JSON path, keys here are not checked against ConfigKey, and no missing-key
		// warning is given.
		for (String line : lines) {
			// Only the whole line is trimmed. Spaces around "=" stay part of the key and the
			// value.
			line = line.trim();
			// A line needs exactly one "=". A value containing "=" or an empty value (split drops
			// the trailing empty part) makes the line be skipped.
			String[] nameVal = line.split("=");
			if ((nameVal == null) || !(nameVal.length == 2)) {
				continue;
			}
			String key = nameVal[0];
			String val = nameVal[1];
			if (key.equalsIgnoreCase("password")|| key.equalsIgnoreCase("crew"))  {
				prefEditor.putString(key, val);
			}
			else
				if (val.equalsIgnoreCase("true")) {
					prefEditor.putBoolean(key, true);
				} else if (val.equalsIgnoreCase("false")) {
					prefEditor.putBoolean(key, false);
				} else if (val.matches("^-?\\d+$")) {
					try {
						// A digit string outside int range, such as 3000000000, is dropped rather
						// than stored as a string.
						prefEditor.putInt(key, Integer.parseInt(val));
					} catch (NumberFormatException e) { // Value is out of int range; skip it

					}
				} else {
					prefEditor.putString(key, val);
				}
		}
		commitWithRetry(prefEditor,context);
	}

	/**
	 * Read an asset file and return its contents as a String.
	 * 
	 * @param file
	 *            Name of the asset file to read.
	 * @return An asset's contents as a String.
	 * @throws IOException
	 */
	private static String readAsset(Context context, String file) throws IOException {
		AssetManager assets = context.getAssets();
		InputStream input = assets.open(file);
		int size = input.available();
		byte[] buffer = new byte[size];
		input.read(buffer);
		input.close();
		return new String(buffer);
	}  

}
