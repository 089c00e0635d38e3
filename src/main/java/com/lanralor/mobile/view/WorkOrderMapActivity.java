/*
 * Shows a work order's property on a map together with the device's certified location, along with
 * a status panel, a zoom toggle and a link to provider settings. Property coordinates, address and
 * certified range come from the intent extras, and -1 means a coordinate is missing. The location
 * service pushes updates through onLocationChanged, which pulls the service's best location into
 * both the status panel and the map fragment. onResume registers the panel for provider-change
 * broadcasts and starts the service, and onPause undoes both.
 */
package com.lanralor.mobile.view;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.mobile.dialogs.MapStatusPanel;
import com.lanralor.mobile.fragment.WorkOrderMapFragment;
import com.lanralor.mobile.fragment.ZoomMode;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LocationCallback;

public class WorkOrderMapActivity extends SherlockFragmentActivity implements LocationCallback
{
	/**
	 * Matches the broadcast sent when location providers are turned on or off; the status panel is
	 * registered for it while the activity is resumed.
	 */
	private IntentFilter providerFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

    /*
     * User interface components
     */
	private ImageView locSettingsButton;
    private ImageView zoomToggleButton;
    private ImageView mapInfoButton;

    TableLayout mapBar;

    private Location currentLocation = null;

    private CertifiedLocationManager locationService = null;

    private WorkOrderMapFragment mapFragment = null;

    private MapStatusPanel locationReceiver;

    /**
     * -1 marks a coordinate missing from the intent, and both at -1 disables property zooming.
     */
    private double propertyLat = -1;
    private double propertyLng = -1;

    /**
     * Starts at property, so the first cycle in onCreate moves it to both locations.
     */
    private ZoomScope zoomState = ZoomScope.ZS_PROPERTY;

    /**
     * Builds the status panel around the map bar table, giving it the location manager instance
     * and the property point.
     */
    private void setupMapBar(double propertyLat, double propertyLng)
    {
    	mapBar = (TableLayout) findViewById(ResourceIds.woMapBar);

		Location propertyLocation = new Location("");
		propertyLocation.setLatitude(propertyLat);
		propertyLocation.setLongitude(propertyLng);

        locationReceiver = new MapStatusPanel(this, mapBar, CertifiedLocationManager.getInstance(this.getApplicationContext()), propertyLocation);
    }

    /**
     * The map target carries the certified range as its accuracy and the address in its extras
     * under the key address.
     */
    private void showPropertyLocation(float accuracy, String address)
    {
    	Location propertyLocation = new Location("");
    	propertyLocation.setAccuracy(accuracy);

    	propertyLocation.setLatitude(propertyLat);
    	propertyLocation.setLongitude(propertyLng);

    	Bundle extras = new Bundle();
    	extras.putString("address", address);

    	propertyLocation.setExtras(extras);

    	mapFragment.setTargetLocation(propertyLocation);
    }

    final void showProviderSettingsDialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change Provider Settings");
		builder.setMessage("All of your location providers should be turned on for best results.");
		builder.setPositiveButton("Ok",new LocationSettingsListener(this));
		builder.show();
    }

  /**
   * A null best location keeps the previous one and changes nothing on screen.
   */
  private void updateCurrentLocation() {
    Location certifiedLocation = locationService.getBestLocation();
    if(certifiedLocation != null) {
      currentLocation = certifiedLocation;
      locationReceiver.updateLocation(currentLocation);
      mapFragment.onLocationChanged(certifiedLocation);
    }
  }

    /**
     * Advances the zoom scope from current to property to both and back to current, updating the
     * map, the panel text and, when the map bar is hidden, a toast. When the scope is property or
     * both and there are no property coordinates, the scope is forced to both so the switch lands
     * on current. In that case the toggle is disabled, and with the bar hidden two toasts appear,
     * the warning and then the current-location message.
     */
    final void cycleZoomMode()
    {
    	String zoomText = "";
    	String scopeText = "";
    	if ((zoomState == ZoomScope.ZS_PROPERTY || zoomState == ZoomScope.ZS_BOTH) && propertyLat == -1 && propertyLng == -1)
    	{
    		scopeText = "Cannot zoom because the property location could not be found";
    		zoomText = "Current Location";
    		zoomToggleButton.setEnabled(false);

    		if (mapBar.getVisibility() == View.GONE)
    		{
    			Toast.makeText(getBaseContext(), scopeText, Toast.LENGTH_SHORT).show();
    		}

    		zoomState = ZoomScope.ZS_BOTH;
    	}

    	switch (zoomState)
    	{
    	case ZS_CURRENT:
    		zoomState = ZoomScope.ZS_PROPERTY;
    		zoomText = "Property Location";
    		scopeText = "Zooming to the property location";
    		mapFragment.setZoomMode(ZoomMode.ZS_PROPERTY);
    		break;
    	case ZS_PROPERTY:
    		zoomState = ZoomScope.ZS_BOTH;
    		zoomText = "Property & Current Location";
    		scopeText = "Zooming to both current and property locations";
    		mapFragment.setZoomMode(ZoomMode.ZS_BOTH);
    		break;
    	case ZS_BOTH:
    		zoomState = ZoomScope.ZS_CURRENT;
    		zoomText = "Current Location";
    		scopeText = "Zooming to your current location";
    		mapFragment.setZoomMode(ZoomMode.ZS_CURRENT);
    		break;
    	}

    	// update the map status with new zoom text
    	locationReceiver.setZoomText(zoomText);

    	if (mapBar.getVisibility() == View.GONE)
    	{
    		Toast.makeText(getBaseContext(), scopeText, Toast.LENGTH_SHORT).show();
    	}
    }

	/**
	 * The given location only triggers a refresh; what is shown comes from the service's best
	 * location.
	 */
	@Override
	public void onLocationChanged(Location location)
  {
		if(location != null) {
      updateCurrentLocation();
    }
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setContentView(ResourceLayouts.work_order_map);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        locationService = CertifiedLocationManager.getInstance(this.getApplicationContext());

        mapFragment = (WorkOrderMapFragment) getSupportFragmentManager().findFragmentById(ResourceIds.woMapFragment);

        mapFragment.setFollowMode(0);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String address = extras.getString("ADDRESS");
			propertyLat = extras.getDouble("WO_GPS_LAT", -1);
			propertyLng = extras.getDouble("WO_GPS_LNG", -1);

			// A missing range defaults to 0, which becomes the target's accuracy.
			float certifiedRange = extras.getFloat("WO_CERT_RANGE", 0.0F);
			// Without coordinates no target is drawn, as when the intent has no extras.
			if (propertyLat != -1 || propertyLng != -1) showPropertyLocation(certifiedRange, address);
		}

        locationService.setListener(this); // Listen for LocationService
        locSettingsButton = (ImageView) findViewById(ResourceIds.locSettingsBtn);
        locSettingsButton.setOnClickListener(new ProviderSettingsClickListener(this));

        zoomToggleButton = (ImageView) findViewById(ResourceIds.zoomToggleBtn);
        zoomToggleButton.setOnClickListener(new ZoomToggleClickListener(this));

        mapInfoButton = (ImageView) findViewById(ResourceIds.mapInfoBtn);
        mapInfoButton.setOnClickListener(new MapPanelToggleListener(this));

        setupMapBar(propertyLat, propertyLng);

        // These calls need locationReceiver from setupMapBar, and the zoom cycle also needs
        // zoomToggleButton and mapBar, so this order must hold.
        updateCurrentLocation();
        cycleZoomMode();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	    case android.R.id.home:
	      finish();
	      break;
	  }
	  // Every item counts as handled, not only the home button, which closes the activity.
	  return true;
	}

    @Override
    public void onPause()
    {
    	super.onPause();

        // Paired with setListener and start in onResume.
        locationService.stop();
        // This unregister is valid only because onResume registered the receiver, and Android runs
        // onResume before onPause.
        this.unregisterReceiver(locationReceiver);
    }

    @Override
    public void onResume()
    {
    	super.onResume();

        locationReceiver.refreshStatus();
        this.registerReceiver(locationReceiver, providerFilter);
        locationService.setListener(this);
        locationService.start();
    }
}
