// Stand-in for Google Play services' Maps API (Polygon): a polygon kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<Polygon> owner;
	private final List<LatLng> points;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;
	private final boolean geodesic;

	/** Made by GoogleMap.addPolygon, which keeps it in owner. */
	public Polygon(List<Polygon> owner, PolygonOptions options) {
		this.owner = owner;
		// These values are fixed here, unlike in the library's Polygon, whose setters such as
		// setPoints can change them later.
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.strokeColor = options.getStrokeColor();
		this.fillColor = options.getFillColor();
		this.strokeWidth = options.getStrokeWidth();
		this.geodesic = options.isGeodesic();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public boolean isGeodesic() {
		return geodesic;
	}

	public void remove() {
		owner.remove(this);
	}
}
