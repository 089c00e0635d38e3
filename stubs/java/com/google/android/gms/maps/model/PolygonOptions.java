// Stand-in for Google Play services' Maps API (PolygonOptions).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the library's addAll, addHole, zIndex and visibility options, so points are added one at a
 * time.
 */
public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int strokeColor = 0xff000000;
	private int fillColor = 0;
	private float strokeWidth = 10.0f;
	private boolean geodesic = false;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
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
}
