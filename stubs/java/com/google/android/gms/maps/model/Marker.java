// Stand-in for Google Play services' Maps API (Marker): a marker kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final LatLng position;

	/** Made by GoogleMap.addMarker, which keeps it in owner. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		// Fixed here; the library's Marker can be moved by setPosition.
		this.position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		owner.remove(this);
	}
}
