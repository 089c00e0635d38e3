// Stand-in for Google Play services' Maps API (GoogleMap): keeps markers, polygons, map type, camera
// bounds, location source and listeners; renders nothing.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	// A fresh map shows the whole world.
	private LatLngBounds cameraBounds = new LatLngBounds(new LatLng(-85.05, -180), new LatLng(85.05, 179.99));
	private LocationSource locationSource = null;
	private boolean myLocationEnabled = false;
	private boolean sourceActive = false;
	private Location myLocation = null;
	private OnMarkerClickListener onMarkerClickListener = null;
	OnMapClickListener onMapClickListener = null;

	private final LocationSource.OnLocationChangedListener locationLayer = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/** The source is active while it is set and the my-location layer is enabled. */
	public void setLocationSource(LocationSource source) {
		if (sourceActive) locationSource.deactivate();
		sourceActive = false;
		locationSource = source;
		updateSource();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateSource();
	}

	private void updateSource() {
		// With no source set, no location ever arrives and getMyLocation stays null, while the
		// library falls back to its built-in location provider.
		if (myLocationEnabled && locationSource != null && !sourceActive) {
			sourceActive = true;
			locationSource.activate(locationLayer);
		} else if (!myLocationEnabled && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** The last fix the location source passed to the my-location layer. */
	public Location getMyLocation() {
		return myLocation;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(polygons, options);
		polygons.add(polygon);
		return polygon;
	}

	/** Removes all markers and polygons. */
	public void clear() {
		markers.clear();
		polygons.clear();
	}

	/**
	 * Nothing in this stub calls the listener; only getOnMarkerClickListener reads it.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(cameraBounds);
	}

	/** The camera then shows exactly the update's bounds (the padding is kept, not applied). */
	public void moveCamera(CameraUpdate update) {
		cameraBounds = update.bounds;
	}

	// Stand-in only (the real API has no getters for these): what a test observes.

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Polygon> getPolygons() {
		return Collections.unmodifiableList(polygons);
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}
}
