/*
 * Inflates a debug table of location readings and wraps it in a linear layout with 10-pixel
 * margins. The table holds two parallel groups of fields, one for a best reading and one for a
 * last reading. Each group has age, distance, accuracy, provider, provider status, reason and
 * satellites. The text views are public so outside code can write values into them directly.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

/**
 * This is the debug location information panel
 */
public class LocationView extends LinearLayout
{
	protected Context context;
	
	/**
	 * This is the table inflated from the debug layout, and it is the only child this view adds.
	 */
	private TableLayout debugTable;
	public TextView bestAgeView;
	public TextView bestDistanceView;
	public TextView bestAccuracyView;	
	public TextView bestProviderView;
	public TextView bestProviderStatusView;
	public TextView bestReasonView;
	public TextView bestSatellitesView;
	public TextView lastAgeView;
	public TextView lastDistanceView;
	public TextView lastAccuracyView;
	public TextView lastProviderView;
	public TextView lastProviderStatusView;
	public TextView lastReasonView;
	public TextView lastSatellitesView;

	public LocationView(Context context)
	{						
		super(context);
		
		initView(context);
	}
	
	/**
	 * Each lookup below assumes the inflated table contains that id; a missing id leaves the field
	 * null, and its setText below then throws NullPointerException.
	 */
	private void initView(Context context)
	{
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
        
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so this 10-pixel margin is not scaled for screen density.
		params.setMargins(10, 10, 10, 10);
		this.setLayoutParams(params);
				
		// The table is inflated without a parent, so its root's layout attributes are not turned
		// into layout parameters; addView below gives it this layout's defaults instead.
		debugTable = (TableLayout) inflater.inflate(ResourceLayouts.camera_debug_info, null);

		bestAgeView = (TextView)debugTable.findViewById(ResourceIds.dbgBestAge);
		bestDistanceView = (TextView)debugTable.findViewById(ResourceIds.dbgBestDistance);
		bestAccuracyView = (TextView)debugTable.findViewById(ResourceIds.dbgBestAccuracy);		 
		bestProviderView = (TextView)debugTable.findViewById(ResourceIds.dbgBestProvider);
		bestProviderStatusView = (TextView)debugTable.findViewById(ResourceIds.dbgBestProviderStatus);
		bestReasonView = (TextView)debugTable.findViewById(ResourceIds.dbgBestReason);
		bestSatellitesView = (TextView)debugTable.findViewById(ResourceIds.dbgBestSatellites);
		lastAgeView = (TextView)debugTable.findViewById(ResourceIds.dbgLastAge);
		lastDistanceView = (TextView)debugTable.findViewById(ResourceIds.dbgLastDistance);
		lastAccuracyView = (TextView)debugTable.findViewById(ResourceIds.dbgLastAccuracy);
		lastProviderView = (TextView)debugTable.findViewById(ResourceIds.dbgLastProvider);
		lastProviderStatusView = (TextView)debugTable.findViewById(ResourceIds.dbgLastProviderStatus);
		lastReasonView = (TextView)debugTable.findViewById(ResourceIds.dbgLastReason);
		lastSatellitesView = (TextView)debugTable.findViewById(ResourceIds.dbgLastSatellites);
		
		// placeholder values until real data arrives
		bestAgeView.setText("?");
		bestDistanceView.setText("?");
		bestAccuracyView.setText("?");		 
		bestProviderView.setText("?");
		bestProviderStatusView.setText("?");
		bestReasonView.setText("?");
		// Satellite counts start as a dash, unlike the question marks used for the other fields.
		bestSatellitesView.setText("-");
		lastAgeView.setText("?");
		lastDistanceView.setText("?");
		lastAccuracyView.setText("?");
		lastProviderView.setText("?");
		lastProviderStatusView.setText("?");
		lastReasonView.setText("?");
		lastSatellitesView.setText("-");
						
		this.addView(debugTable);
	}
}
