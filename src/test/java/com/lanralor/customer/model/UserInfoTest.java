/*
 * Feeds validation answers written as JSON text to UserInfo.parseValidationResponse. The tests
 * then check what it sets on the UserInfo passed in, what it writes to the default shared
 * preferences, and what a later loadFromFile reads back. Each test starts from loadFromFile rather
 * than a new object, and malformed answers are expected to throw JSONException.
 */
package com.lanralor.customer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The validate answer as UserInfo reads it: errors, auth, privileges, uiConfig. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void serverErrorOrEmptyAuthTypeLeavesUserUnauthenticated() throws Exception
	{
		UserInfo user = UserInfo.loadFromFile(app);
		// Of two errors only the first becomes errorMessage, and authenticated stays false even
		// though auth.type is set.
		UserInfo.parseValidationResponse(app, user, "{\"errors\":[\"Account locked\",\"second\"],\"auth\":{\"type\":\"u\"}}");
		assertFalse(user.authenticated);
		assertEquals("Account locked", user.errorMessage);
		// After parsing, getInstance returns this same object.
		assertSame(user, UserInfo.getInstance(app));

		user = UserInfo.loadFromFile(app);
		// No errors but an empty auth type is still rejected, and entity is not taken from the
		// answer.
		UserInfo.parseValidationResponse(app, user, "{\"errors\":[],\"auth\":{\"type\":\"\",\"entity\":\"E\"}}");
		assertFalse(user.authenticated);
		assertNull(user.entity);
	}

	@Test
	public void acceptedUserTakesPrivilegesAndUiConfig() throws Exception
	{
		UserInfo user = UserInfo.loadFromFile(app);
		user.userName = "tech@example.com";
		// evidenceTypes arrives as a string holding a JSON array and is parsed into a list. The
		// numeric uiConfig entries land in preferences under other keys, for example
		// certifiedAccuracy 120 as certified_accuracy_feet.
		UserInfo.parseValidationResponse(app, user, "{\"errors\":[],\"auth\":{\"type\":\"user\",\"entity\":\"Acme\"},"
				+ "\"privs\":{\"MarkComplete\":true,\"Delete\":false},\"uiConfig\":{\"certifiedAccuracy\":120,"
				+ "\"certifiedRange\":250,\"workOrderRefreshMinutes\":15,\"requiredMinimumVersion\":3,"
				+ "\"suggestedMinimumVersion\":4,\"wo_label\":\"Job\",\"evidenceTypes\":\"[\\\"Before\\\",\\\"After\\\"]\"}}");
		assertTrue(user.authenticated);
		assertEquals("Acme", user.entity);
		assertTrue(user.getPrivilege("MarkComplete"));
		assertFalse(user.getPrivilege("Delete"));
		// A privilege missing from privs reads as false.
		assertFalse(user.getPrivilege("Unknown"));
		assertEquals(3, user.requiredMinimumVersion);
		assertEquals(4, user.suggestedMinimumVersion);
		assertEquals(Arrays.asList("Before", "After"), user.evidenceTypes);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(120, prefs.getInt("certified_accuracy_feet", 0));
		assertEquals(250, prefs.getInt("certified_range_feet", 0));
		assertEquals(15, prefs.getInt("force_work_order_refresh_minutes", 0));
		assertEquals("Job", prefs.getString("wo_label", null));
		// The user name set before parsing is saved as the username preference.
		assertEquals("tech@example.com", prefs.getString("username", null));
		// A fresh load shows the accepted state was saved with a validation time.
		UserInfo saved = UserInfo.loadFromFile(app);
		assertTrue(saved.authenticated);
		assertTrue(saved.validatedTimeMillis > 0);
	}

	@Test
	public void answerWithoutErrorsOrRequiredUiConfigIsRejected()
	{
		// The first answer has no errors array; the second has errors but a uiConfig lacking
		// entries the accepted answer carries; both must throw JSONException.
		for (String answer : new String[] {"{\"auth\":{\"type\":\"u\"}}",
				"{\"errors\":[],\"auth\":{\"type\":\"u\"},\"uiConfig\":{\"certifiedRange\":1,\"workOrderRefreshMinutes\":0}}"}) {
			try {
				UserInfo.parseValidationResponse(app, UserInfo.loadFromFile(app), answer);
				fail(answer);
			}
			catch (JSONException expected) {
			}
		}
	}
}
