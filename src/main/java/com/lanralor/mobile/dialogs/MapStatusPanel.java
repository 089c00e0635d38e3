/*
 * Drives a table of map status labels: zoom text, distance to a target location, fix accuracy, GPS
 * and network provider state, and server connection. The constructor binds the six TextViews from
 * the given layout once, and every update method writes to them. Location updates and zoom changes
 * also refresh the online label. As a BroadcastReceiver it re-reads both providers when a
 * providers-changed broadcast arrives. Off states turn red and share one blink animation.
 */
package com.lanralor.mobile.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanralor.mobile.resources.AnimResources;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.UnitConverter;

public class MapStatusPanel extends BroadcastReceiver {

	public TextView zoomText;
	public TextView distanceText;
	public TextView accuracyText;
	public TextView gpsText;
	public TextView networkText;
	public TextView onlineText;
	
	private Location targetLocation;
	private Context context = null;
	private TableLayout layout;
	private Animation blinkAnimation;
	private CertifiedLocationManager locationService;
	
	public MapStatusPanel(Context ctx, TableLayout layout, CertifiedLocationManager svc, Location targetLocation)
	{
		this.context = ctx;
		this.locationService = svc;
		this.targetLocation = targetLocation;
		this.layout = layout;
		blinkAnimation = AnimationUtils.loadAnimation(context, AnimResources.blink);
		bindViews();
	}
	
	/**
	 * Clears any earlier blink first so a provider that comes back on stops blinking.
	 */
	private void setProviderStatus(TextView textView, String providerName) {
		textView.clearAnimation();
		if (locationService.isProviderEnabled(providerName)) {
			textView.setTextColor(Color.parseColor("#00ff00"));
			textView.setText("On");
		} else {
			textView.setTextColor(Color.parseColor("#ff0000"));
			textView.setText("Off");
			textView.setAnimation(blinkAnimation);
		}
	}

	private void bindViews()
	{
		zoomText = (TextView)this.layout.findViewById(ResourceIds.woMapZoomTo);
		distanceText = (TextView)this.layout.findViewById(ResourceIds.woMapDistance);
		accuracyText = (TextView)this.layout.findViewById(ResourceIds.woMapAccuracy);
		gpsText = (TextView)this.layout.findViewById(ResourceIds.woMapGPS);
		networkText = (TextView)this.layout.findViewById(ResourceIds.woMapNetwork);
		onlineText = (TextView)this.layout.findViewById(ResourceIds.woMapOnline);
	}	
	
	public void refreshStatus()
	{
		updateProviderStatus(LocationManager.GPS_PROVIDER);
		updateProviderStatus(LocationManager.NETWORK_PROVIDER);
		updateOnlineStatus();
	}
	
	public void updateLocation(Location curLocation)
	{
		// A null target and one at latitude and longitude -1 are both treated as having no
		// position, so distance shows ?.
		if (targetLocation == null || (targetLocation.getLatitude() == -1 && targetLocation.getLongitude() == -1)) {
			distanceText.setText("?");
		}
		else {
			float distanceMeters = curLocation.distanceTo(targetLocation);
			float distanceFeet = UnitConverter.metersToFeet(distanceMeters);
			// Values under 5280 feet, one mile, show in feet; larger ones show in miles, both with
			// one decimal. Example: 4000 feet shows 4000.0 ft, 7920 feet shows 1.5 mi.
			if ( distanceFeet < 5280) {
				distanceText.setText(String.format("%.1f ft", distanceFeet));
			}
			else {
				distanceText.setText(String.format("%.1f mi",  distanceFeet / 5280.0));
			}
		}
		
		float accuracyMeters = curLocation.getAccuracy();
		float accuracyFeet = UnitConverter.metersToFeet(accuracyMeters);
		if ( accuracyFeet < 5280) {
			accuracyText.setText(String.format("%.1f ft", accuracyFeet));
		}
		else {
			accuracyText.setText(String.format("%.1f mi",  accuracyFeet / 5280.0));
		}
		updateOnlineStatus();
	}
	
	public void setZoomText(String txt) {
		zoomText.setText(txt);
		updateOnlineStatus();
	}
	
	public void updateOnlineStatus()
	{
		// Reads the static UploadService.serverConnected flag, so the label shows its value at
		// call time only.
		if (UploadService.serverConnected) {
			onlineText.clearAnimation();
			onlineText.setTextColor(Color.parseColor("#00ff00"));
			onlineText.setText("On");
		}
		else {
			onlineText.setAnimation(blinkAnimation);
			onlineText.setTextColor(Color.parseColor("#ff0000"));
			onlineText.setText("Off");
		}
	}
	
	/**
	 * Names other than the GPS and network providers change nothing.
	 */
	public void updateProviderStatus(String providerName)
	{
		if (providerName == LocationManager.GPS_PROVIDER) {
			setProviderStatus(gpsText, providerName);
		}
		else if (providerName == LocationManager.NETWORK_PROVIDER) {
			setProviderStatus(networkText, providerName);
		}
	}
	
	 @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            refreshStatus();
        }
    }
	
}
