/*
 * Strips every non-word character from an entered nickname, e.g. "Van #2!" becomes "Van2", and
 * flags the settings screen to revalidate on pause.
 */
package com.lanralor.customer.view;

import android.preference.EditTextPreference;
import android.preference.Preference;

class NicknameChangeListener implements Preference.OnPreferenceChangeListener {
	final LanralorPreferences preferences;

	NicknameChangeListener(LanralorPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		final String enteredNick = (String)newValue;
		final String newNick = enteredNick.replaceAll("\\W", "");
		((EditTextPreference) preference).setText(newNick);
		preferences.revalidateOnPause = true;
		// The cleaned text was already stored by setText, so returning false stops the raw value
		// from being saved over it.
		return false;
	}
}
