/*
 * Callback that passes an updated Android Location to whoever implements it.
 */
package com.lanralor.mobile.service;

import android.location.Location;

public interface LocationCallback
{
	public void onLocationChanged(Location location);
}
