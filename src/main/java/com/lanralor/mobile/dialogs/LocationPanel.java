/*
 * Builds a location status view showing two fixes from the location service, the best fix so far
 * and the latest one. For each fix it shows accuracy, age, provider, provider status, reason
 * label, satellite count and distance to an optional target point. The constructor creates the
 * view and starts the timer at once; refreshLabels redraws every label, while startUpdates and
 * stopUpdates schedule and cancel the RefreshHandler.
 */
package com.lanralor.mobile.dialogs;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LanralorLocation;
import com.lanralor.mobile.util.UnitConverter;
import com.lanralor.mobile.view.LocationView;

public class LocationPanel {
    RefreshHandler updateTimer = new RefreshHandler(this);
    private Context context;
    private CertifiedLocationManager locationService;
    /**
     * Optional point that distances are measured from; when it is null, the distance labels show
     * NA.
     */
    private Location targetLocation;
    private LocationView view;

    public LocationPanel(Context context, CertifiedLocationManager locationService, Location targetLocation) {
        this.context = context;
        this.locationService = locationService;
        this.targetLocation = targetLocation;
        this.updateTimer = new RefreshHandler(this);
        this.view = new LocationView(context);
        // Updates begin as soon as the panel is built, and stopUpdates is the way to cancel them.
        startUpdates();
    }

    public View getView() {
        return view;
    }

    /**
     * Every label is reset to ? first, or - for satellites, so a missing service or fix never
     * leaves stale values on screen before the available data is filled in.
     */
    public void refreshLabels() {
        view.bestAccuracyView.setText("?");
        view.bestAgeView.setText("?");
        view.bestDistanceView.setText("?");
        view.bestProviderView.setText("?");
        view.bestProviderStatusView.setText("?");
        view.bestReasonView.setText("?");
        view.bestSatellitesView.setText("-");
        view.lastAccuracyView.setText("?");
        view.lastAgeView.setText("?");
        view.lastDistanceView.setText("?");
        view.lastProviderView.setText("?");
        view.lastProviderStatusView.setText("?");
        view.lastReasonView.setText("?");
        view.lastSatellitesView.setText("-");
        if (this.locationService != null) {
            // The best location is cast to LanralorLocation, so the service must hand back that
            // type or the cast fails.
            LanralorLocation best = (LanralorLocation) locationService.getBestLocation();
            if (best != null) {
                view.bestAccuracyView.setText(String.valueOf(best.getAccuracyText()));
                view.bestAgeView.setText(String.valueOf(best.getAgeSeconds()));
                view.bestProviderView.setText(best.getProvider());
                view.bestProviderStatusView.setText(locationService.getProviderStatus(best.getProvider()));
                view.bestReasonView.setText(best.getLabel());
                view.bestSatellitesView.setText(String.valueOf(best.getSatelliteCount()));
                if (targetLocation != null) {
                    // Meters are converted to feet, and anything under 5280 ft is shown in feet,
                    // otherwise in miles; for example, 7920 ft shows as 1.5 mi.
                    float distance = UnitConverter.metersToFeet(best.distanceTo(targetLocation));
                    if (distance < 5280) {
                        view.bestDistanceView.setText(String.format("%.1f ft", distance));
                    } else {
                        view.bestDistanceView.setText(String.format("%.1f mi", distance / 5280.0));
                    }
                } else {
                    view.bestDistanceView.setText("NA");
                }
            }
            // The current fix is filled in independently of the best one, so either half can show
            // data while the other keeps its placeholders.
            LanralorLocation current = locationService.getCurrentLocation();
            if (current != null) {
                view.lastAccuracyView.setText(String.valueOf(current.getAccuracyText()));
                view.lastAgeView.setText(String.valueOf(current.getAgeSeconds()));
                view.lastProviderView.setText(current.getProvider());
                view.lastProviderStatusView.setText(locationService.getProviderStatus(current.getProvider()));
                view.lastReasonView.setText(current.getLabel());
                view.lastSatellitesView.setText(String.valueOf(current.getSatelliteCount()));
                if (targetLocation != null) {
                    float distance = UnitConverter.metersToFeet(current.distanceTo(targetLocation));
                    if (distance < 5280) {
                        view.lastDistanceView.setText(String.format("%.1f ft", distance));
                    } else {
                        view.lastDistanceView.setText(String.format("%.1f mi", distance / 5280.0));
                    }
                } else {
                    view.lastDistanceView.setText("NA");
                }
            }
        }
    }

    public void stopUpdates() {
        updateTimer.cancelRefresh();
    }

    public void startUpdates() {
        // Asks the handler for a refresh after a 500 ms delay.
        updateTimer.scheduleRefresh(500L);
    }
}
