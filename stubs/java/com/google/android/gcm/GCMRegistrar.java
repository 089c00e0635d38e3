// Stand-in for Google Cloud Messaging's GCMRegistrar: nothing registers, so there is no registration id.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	/** Nothing was registered, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	/** "" means not registered. */
	public static String getRegistrationId(Context context) {
		// Always empty here; the library reads the stored registration id.
		return "";
	}
}
