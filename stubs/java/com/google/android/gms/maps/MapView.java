// Stand-in for Google Play services' Maps API (MapView): a plain FrameLayout that holds a GoogleMap
// keeping markers and polygons; renders nothing. A click on the view is a map click at the centre of
// the camera's bounds.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Never null here, while the library's may be.
	 */
	public final GoogleMap getMap() {
		return map;
	}

	/**
	 * These lifecycle calls do nothing here; the library's MapView needs each one forwarded to it.
	 */
	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}

	public final void onLowMemory() {
	}

	public final void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (map.onMapClickListener == null) return handled;
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		map.onMapClickListener.onMapClick(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2));
		return true;
	}
}
