/*
 * Opens turn-by-turn navigation to a tapped map marker by firing a google.navigation view intent
 * from the map fragment, and shows a toast if no app can handle it.
 */
package com.lanralor.mobile.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class NavigationMarkerClickListener implements GoogleMap.OnMarkerClickListener {
	
	final WorkOrderMapFragment fragment;
	
	NavigationMarkerClickListener(WorkOrderMapFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
    public boolean onMarkerClick(Marker marker) {
    	// A marker at 40.423, -98.7372 yields google.navigation:ll=40.423, -98.7372.
    	String location = "google.navigation:ll=" + marker.getPosition().latitude + ", " + marker.getPosition().longitude;
    	Uri nav = Uri.parse(location);
    	Intent navIntent = new Intent(Intent.ACTION_VIEW, nav);
    	try {
    		fragment.startActivity(navIntent);
    	} catch (ActivityNotFoundException e) {
    		Toast.makeText(fragment.getActivity(), "Unable to start navigation.", Toast.LENGTH_SHORT).show();
    	}
    	// Returning false lets the map also run its default marker handling.
    	return false;
    }
}
