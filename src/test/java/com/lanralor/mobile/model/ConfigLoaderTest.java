/*
 * Tests ConfigLoader writing default shared preferences from three inputs: JSON text, key=value
 * lines and the packaged config file read at startup. JSON and line input keep only known keys,
 * each stored under its preference type. The dump masks the API key. The startup load fills in
 * keys that are missing, and it overwrites values the user has changed only when the stored
 * versionCode differs.
 */
package com.lanralor.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings from config.json, a scanned JSON object or scanned key=value lines. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The default shared preferences are where ConfigLoader writes and where each assertion reads.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void jsonTextKeepsKnownKeysAndCredentials()
	{
		// Numbers given for text settings are stored as strings (password 1234 becomes "1234").
		// upload_enabled stays a boolean and certified_range_feet an int, while an unknown key is
		// dropped.
		ConfigLoader.loadConfigString(app, "{\"username\":\"u@example.com\",\"password\":1234,\"crew\":7,"
				+ "\"upload_enabled\":false,\"certified_range_feet\":250,\"wo_label\":\"Job\",\"no_such_key\":\"x\"}");
		assertEquals("u@example.com", prefs.getString("username", null));
		assertEquals("1234", prefs.getString("password", null));
		assertEquals("7", prefs.getString("crew", null));
		assertFalse(prefs.getBoolean("upload_enabled", true));
		assertEquals(250, prefs.getInt("certified_range_feet", 0));
		assertEquals("Job", prefs.getString("wo_label", null));
		assertFalse(prefs.contains("no_such_key"));
	}

	@Test
	public void keyValueLinesAreTyped()
	{
		// Values are typed by setting: password "0042" keeps its leading zeros as text, and
		// "FALSE" in upper case reads as false. A line without '=' passes without error.
		ConfigLoader.loadConfigString(app, "username=v@example.com\npassword=0042\ngps_tracking=FALSE\n"
				+ "certified_range_feet=99\noem_code=ACME\nweb_api_base_url=http://h/?a=b\nbig=3000000000\nnot a setting");
		assertEquals("v@example.com", prefs.getString("username", null));
		assertEquals("0042", prefs.getString("password", null));
		assertFalse(prefs.getBoolean("gps_tracking", true));
		assertEquals(99, prefs.getInt("certified_range_feet", 0));
		assertEquals("ACME", prefs.getString("oem_code", null));
		// The scanned web_api_base_url is not what ends up stored.
		assertEquals("http://127.0.0.1:8180/api/", prefs.getString("web_api_base_url", null));
		// big, whose value is past the int range, leaves no entry.
		assertFalse(prefs.contains("big"));
	}

	@Test
	public void dumpWithAnEmptyApiKey()
	{
		prefs.edit().putString("lanralor_api_key", "").commit();
		// Even an empty key is masked in the dump.
		assertTrue(ConfigLoader.dumpPreferences(app).contains("lanralor_api_key = ********\n"));
	}

	@Test
	public void configFileAtStartupOverwritesOnlyAfterAVersionChange()
	{
		prefs.edit().putString("wo_label", "Mine").remove("crew").commit();
		// The first load leaves the user's wo_label alone but restores the removed crew key.
		ConfigLoader.loadConfigFile(app, true);
		assertEquals("Mine", prefs.getString("wo_label", null));
		assertTrue(prefs.contains("crew"));

		// A different stored versionCode makes the next startup load overwrite wo_label with the
		// file's value and save versionCode 1.
		prefs.edit().putInt("versionCode", 0).commit();
		ConfigLoader.loadConfigFile(app, true);
		assertEquals("Work Order", prefs.getString("wo_label", null));
		assertEquals(1, prefs.getInt("versionCode", 0));
	}
}
