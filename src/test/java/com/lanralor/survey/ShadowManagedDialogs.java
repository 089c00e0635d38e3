/*
 * Routes showDialog, dismissDialog and removeDialog to the real Activity code instead of
 * ShadowActivity's versions. All three then work on the one set of managed dialogs the platform
 * keeps for the activity.
 */
package com.lanralor.survey;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host correction for tests: Robolectric's ShadowActivity.showDialog calls only
 * onCreateDialog(int), while the platform calls onCreateDialog(int, Bundle), which the survey
 * and camera screens override. This lets the managed dialogs run as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		// The Direct reflector calls Activity's own method and bypasses this shadow, so the
		// platform code is what calls onCreateDialog(int, Bundle).
		return reflector(ActivityDirect.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		// Dismiss and remove go to the real code as well, because only it holds the dialogs the
		// real showDialog created.
		reflector(ActivityDirect.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(ActivityDirect.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDirect
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
