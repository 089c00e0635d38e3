/*
 * Accepts any resolution choice, but first shows dialog 1, a memory warning, when a "WxH" value
 * has a width above 640, e.g. "1280x960".
 */
package com.lanralor.customer.view;

import android.preference.Preference;

class ResolutionChangeListener implements Preference.OnPreferenceChangeListener {
	final LanralorPreferences preferences;

	ResolutionChangeListener(LanralorPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		final String resWxH = (String)newValue;
		if (resWxH != null) {
			final String words[] = resWxH.split("x");
			if (words.length == 2 && Integer.valueOf(words[0]) > 640)
				preferences.showDialog(1);
		}
		return true;
	}
}
