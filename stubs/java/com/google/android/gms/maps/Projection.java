// Stand-in for Google Play services' Maps API (Projection): the visible region is the camera's bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final LatLngBounds bounds;

	Projection(LatLngBounds bounds) {
		this.bounds = bounds;
	}

	public VisibleRegion getVisibleRegion() {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne, bounds);
	}
}
