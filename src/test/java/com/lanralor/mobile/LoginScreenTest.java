/*
 * Builds the login activity through create, start and resume, then reads the version label and the
 * server URL that the screen fills from its configuration, so both views must be set by the time
 * setup() returns.
 */
package com.lanralor.mobile;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanralor.mobile.resources.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the app starts and the login screen shows its version and the server from config.json. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest
{
	@Test
	public void loginScreenShowsVersionAndServer()
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("1.0", ((TextView) activity.findViewById(ResourceIds.versionTxt)).getText().toString());
		assertEquals("http://127.0.0.1:8180/api/",
				((TextView) activity.findViewById(ResourceIds.srvUrlText)).getText().toString());
	}
}
