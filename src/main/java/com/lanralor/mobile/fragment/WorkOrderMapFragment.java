package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.lanralor.mobile.resources.ColorResources;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.LocationCallback;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.GeoUnits;

/**
 * Map fragment showing the user and an optional target. It is also the map's location source, so
 * every fix passes through onLocationChanged before the map's location layer gets it.
 */
public class WorkOrderMapFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, LocationSource, LocationCallback {
	private MapView mapView;
	private GoogleMap map;
	
	private Location currentLocation = null;
	private LocationSource.OnLocationChangedListener mapLocationListener = null;

	// Default location is flyover country
	private double defaultLatitude = 40.423;
	private double defaultLongitude = -98.7372;
	
	/**
	 * Only consulted while targetLocation is set; without a target updateZoom always uses
	 * ZS_CURRENT.
	 */
	private ZoomMode zoomMode = ZoomMode.ZS_BOTH;
	
	private Location targetLocation = null;
	private Marker targetMarker = null;
	/**
	 * Keeps drawTarget from drawing twice; setTargetLocation clears it so a new target is drawn,
	 * and onDestroyView so the next view's map gets the target too.
	 */
	private boolean targetDrawn = false;
	
	// Set to true once the map layout exists
	private boolean layoutReady = false;
	
	// If set to true, re-center on the user once they have moved more than 10 meters
	private boolean followMode = false;
	
	/*
	 * Location of the user at the last reset of the zoom
	 */
	private Location lastResetLocation = null;
	
	// Colors to use for range display
	private int outlineColor = 0;
	private int fillColor = 0;
	
	/**
	 * Corrects map zoom based on current mode
	 * 
	 * @param forceUpdate - If true, update even if map position is ok
	 */
	private void updateZoom(boolean forceUpdate) {
		
		// A bounds camera update before layout throws IllegalStateException, so early calls are
		// dropped and onGlobalLayout runs a catch-up update.
		if (!layoutReady) return;
		
		// Without a target only the user's position matters, whatever zoomMode says.
		ZoomMode targetMode = ZoomMode.ZS_CURRENT;
		
		// Placeholders, read only when a target exists; otherwise targetMode stays ZS_CURRENT and
		// they are never compared.
		double targetLongitude = -1;
		double targetLatitude = -1;
		
		// Use the property location and the selected zoom mode if a target exists
		if (this.targetLocation != null) {
			targetLongitude = targetLocation.getLongitude();
			targetLatitude = targetLocation.getLatitude();
			targetMode = zoomMode;
		}
		
		LatLng targetPos = new LatLng(targetLatitude, targetLongitude);
		// currentLocation is never null here: onCreate seeds it with the default, and
		// onLocationChanged replaces null fixes.
		LatLng currentPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		com.google.android.gms.maps.model.VisibleRegion region = null;
		
		// On failure the whole update is abandoned and lastResetLocation is left untouched.
		try {
			region = map.getProjection().getVisibleRegion();
				
		} catch (IllegalArgumentException e) {
			DbLogger.addLog(this.getActivity().getContentResolver(), "BUG: WorkOrderMapFragment gMap zoom failed: " + e.getMessage());
			Toast.makeText(this.getActivity(), "Unable to zoom map.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check if user has moved far enough to warrant re-centering in follow mode
		boolean hardReset = forceUpdate;
		// In follow mode, once a previous fix exists, distance alone decides and forceUpdate is
		// not consulted. Example: a 12 m move re-centres, an 8 m move does not.
		if (lastResetLocation != null && followMode) {
			// Changing 10 meters should re-center map on user
			hardReset = currentLocation.distanceTo(lastResetLocation) > 10;
		}
		// Kept until the next reset, so the 10 m test measures from the last re-centre, not from
		// the previous fix.
		if (lastResetLocation == null || hardReset) lastResetLocation = currentLocation;
				
		boolean zoomUpdated = false;
		
		if (targetMode == ZoomMode.ZS_CURRENT) {
			// Only re-zoom if the user is outside the visible region or a reset is needed
			if (currentPos.latitude < region.latLngBounds.southwest.latitude || currentPos.longitude < region.latLngBounds.southwest.longitude
					|| currentPos.latitude > region.latLngBounds.northeast.latitude || currentPos.longitude > region.latLngBounds.northeast.longitude
					|| hardReset) {
				bounds.include(currentPos);
				zoomUpdated = true;
			}
		} else if (targetMode == ZoomMode.ZS_PROPERTY) {
			// The target is always included, but the camera moves only on a forced update such as
			// setZoomMode; ordinary fixes leave it alone.
			bounds.include(targetPos);
			if (forceUpdate) zoomUpdated = true;
		} else if (targetMode == ZoomMode.ZS_BOTH) {
			// Both points must lie inside the region; either one outside refits the camera to
			// cover both.
			if (currentPos.latitude < region.latLngBounds.southwest.latitude || currentPos.longitude < region.latLngBounds.southwest.longitude
					|| currentPos.latitude > region.latLngBounds.northeast.latitude || currentPos.longitude > region.latLngBounds.northeast.longitude
					|| targetLatitude < region.latLngBounds.southwest.latitude || targetLongitude < region.latLngBounds.southwest.longitude
					|| targetLatitude > region.latLngBounds.northeast.latitude || targetLongitude > region.latLngBounds.northeast.longitude
					|| hardReset) {
				// Only set bounds if not currently visible or a reset is needed
				zoomUpdated = true;
				bounds.include(currentPos);
				bounds.include(targetPos);
			}
		}
		
		// zoomUpdated is only set after at least one point was included, so bounds is never empty
		// here.
		if (zoomUpdated) {
			// 30 is the padding in pixels between the fitted points and the map edge.
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 30);
			try {
				map.moveCamera(update);
			} catch (IllegalStateException e) {
				// Zooming stays off after this failure until onResume registers the layout
				// listener again and onGlobalLayout sets the flag back.
				layoutReady = false;
				DbLogger.addLog(getActivity().getContentResolver(), "BUG: WorkOrderMapFragment gMap zoom failed: " + e.getMessage());
				Toast.makeText(this.getActivity(), "Unable to zoom map.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Draws a marker and an outline of the certified range area
	 */
	private void drawTarget() {
		
		// onResume also calls this, but it draws only while the target is undrawn, for example
		// after onCreate restored it from saved state or onDestroyView dropped the old map.
		if (targetDrawn || targetLocation == null) return;
		
		double lat = targetLocation.getLatitude();		
		double lng = targetLocation.getLongitude();
		// Without accuracy the radius is 0 and every outline point falls on the target itself.
		float accuracy = 0.0f;
		if (targetLocation.hasAccuracy()) accuracy = targetLocation.getAccuracy();
		
		final MarkerOptions marker = new MarkerOptions();
		marker.position(new LatLng(lat, lng));
		marker.icon(BitmapDescriptorFactory.fromResource(Drawables.ic_maps_indicator_target_position));
		marker.anchor(0.5f, 0.5f);
		
		// Polygon outline to imply certified range
		PolygonOptions outline = new PolygonOptions();
		// 0 to 360 inclusive in 18 degree steps gives 21 vertices; the last repeats the first and
		// closes the ring.
		for(int i = 0; i <= 360; i += 18){
	        // Sine feeds the latitude offset and cosine the longitude offset, each scaled through
	        // GeoUnits from accuracy at the target's latitude.
	        double pointLat = lat + (GeoUnits.metersToLatitudeDegrees(accuracy, lat) * Math.sin(i * Math.PI / 180));
	        double pointLng = lng + (GeoUnits.metersToLongitudeDegrees(accuracy, lat) * Math.cos(i * Math.PI / 180));
	        outline.add(new LatLng(pointLat, pointLng));
	    }
		outline.fillColor(fillColor);
		outline.strokeColor(outlineColor);
		outline.strokeWidth(4.0f);
		outline.geodesic(false);
		
		if (targetMarker != null) targetMarker.remove();
		map.clear();
		targetMarker = map.addMarker(marker);
		map.addPolygon(outline);
		map.setOnMarkerClickListener(new NavigationMarkerClickListener(this));
		
		targetDrawn = true;
	}
	
	/**
	 * Remove location callback
	 */
	@Override
	public void deactivate() {
		mapLocationListener = null;
	}
	
	/**
	 * Enters follow mode if the value is 1.
	 * 
	 * In follow mode the map re-centers whenever the user has moved more than 10 meters.
	 * 
	 * @param followMode - 1 to follow user location
	 */
	public void setFollowMode(int followMode) {
		// Any value other than 1 turns follow mode off.
		this.followMode = (followMode == 1);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The default keeps currentLocation non-null for updateZoom; the map's listener receives
		// this default too.
		if (location == null) {
			location = new Location("");
			location.setLatitude(defaultLatitude);
			location.setLongitude(defaultLongitude);
		}
		currentLocation = location;
		updateZoom(false);
		if (mapLocationListener != null) mapLocationListener.onLocationChanged(location);
	}
	
	/**
	 * Set location callback for when device moves
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener callback) {
		// Replays the last known position at once so the map's location layer does not wait for
		// the next fix.
		if (currentLocation != null) callback.onLocationChanged(currentLocation);
		mapLocationListener = callback;
	}
	
	/**
	 * Set camera zoom mode.
	 * 
	 * WARNING: Will immediately update zoom.
	 * 
	 * @param mode - Camera zoom location: user, property, or both
	 */
	public void setZoomMode(ZoomMode mode) {
		this.zoomMode = mode;
		// Forced, so ZS_PROPERTY moves the camera even when nothing is off screen. Ignored until
		// layout is ready.
		updateZoom(true);
	}
	
	/**
	 * @return GoogleMaps object
	 */
	public GoogleMap getMap() {
		return map;
	}
	
	/**
	 * Sets target location coordinates and draws it on map.
	 * 
	 * @param location - Location property is located at
	 */
	public void setTargetLocation(Location location) {
		this.targetLocation = location;
		// Reset first so drawTarget replaces any earlier target; a null location draws nothing but
		// still recomputes zoom.
		targetDrawn = false;
		drawTarget();
		updateZoom(false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		fillColor = getResources().getColor(ColorResources.certRangeFill);
		outlineColor = getResources().getColor(ColorResources.certRangeOutline);
		super.onAttach(activity);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Seeded with the default so updateZoom can run before the first real fix.
		currentLocation = new Location("");
		currentLocation.setLatitude(defaultLatitude);
		currentLocation.setLongitude(defaultLongitude);
		
		// Rebuild expected properties
		if (savedInstanceState != null && savedInstanceState.containsKey("TARGET_LAT") && savedInstanceState.containsKey("TARGET_LNG")) {
			// Rebuilt only when both coordinates were saved. A missing TARGET_RANGE reads as 0,
			// giving a collapsed outline; setAccuracy makes hasAccuracy true either way.
			targetLocation = new Location("");
			targetLocation.setLongitude(savedInstanceState.getDouble("TARGET_LNG"));
			targetLocation.setLatitude(savedInstanceState.getDouble("TARGET_LAT"));
			targetLocation.setAccuracy(savedInstanceState.getFloat("TARGET_RANGE"));
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View view = inflater.inflate(ResourceLayouts.map_fragment, container, false);
		
		mapView = (MapView) view;
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		
		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		map.setLocationSource(this);
		map.setMyLocationEnabled(true);
		map.getUiSettings().setCompassEnabled(false);
		
        try {
            // Without Google Play services the fragment fails here with a RuntimeException.
            MapsInitializer.initialize(mapView.getContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            throw new RuntimeException(e);
        }
        
		return view;
	}
	
	@Override
	public void onDestroyView() {
		if (targetMarker != null) targetMarker.remove();
		// Detaches this fragment as the map's location source.
		map.setLocationSource(null);
		this.mapView.onDestroy();
		// The next view has a new map, so onResume must draw the target on it.
		targetDrawn = false;
		super.onDestroyView();
	}
	
	@Override
	public void onGlobalLayout() {
		// Once the layout is ready, correct the zoom settings if needed
		mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		layoutReady = true;
		updateZoom(false);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		this.mapView.onLowMemory();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.mapView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		layoutReady = false;      // Layout will not be ready until onGlobalLayout() is called
		this.mapView.onResume();
		// Re-registered on every resume because onGlobalLayout removes itself after its first
		// call.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		// Only adjust map UI settings outside of follow mode
		if (!followMode) {
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setMyLocationButtonEnabled(true);
		}
		
		// Recreate the target location if it exists and was lost
		if (targetLocation != null) drawTarget();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written only with a target; onCreate needs both TARGET_LAT and TARGET_LNG to rebuild it.
		if (targetLocation != null) {
			outState.putDouble("TARGET_LAT", targetLocation.getLatitude());
			outState.putDouble("TARGET_LNG", targetLocation.getLongitude());
			outState.putFloat("TARGET_RANGE", targetLocation.getAccuracy());
		}
		super.onSaveInstanceState(outState);
		this.mapView.onSaveInstanceState(outState);
	}
	
}
