// Stand-in for Google Play services' Maps API (MapsInitializer): there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/**
	 * Never throws here, unlike the library when the services are missing.
	 */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
