/*
 * Binds work-order cursor rows into list items and carries out follow-up actions for a selected
 * order. bindView reads fixed column positions to show the number, an optional client code,
 * status, address, services and a colour-coded due date. When a boolean result arrives through
 * onResult, the pending action decides the next step. It either opens directions or a
 * current-location map, or the order details screen, after reloading the selected order by its
 * number. Filtering goes to the installed filter query provider, or falls back to the last bound
 * cursor.
 */
package com.lanralor.customer.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.R;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.tasks.BooleanListener;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WorkOrderCursorAdapter extends CursorAdapter implements Filterable, BooleanListener
{
	private WorkOrderCursorAdapter self = null;
	private Context context;
	/**
	 * Last cursor seen by the constructor or bindView; returned unfiltered when no filter provider
	 * is set.
	 */
	private Cursor cursor;
	private final LayoutInflater inflater;
	private LanralorController workOrderManager = null;
	private Dialog dialog = null;
	private Activity activity = null;
	private WorkOrder selectedOrder = null;
	/**
	 * Names the action onResult should finish; it starts empty, which matches neither branch, so a
	 * result then only closes the progress dialog.
	 */
	private String pendingAction = "";
	/**
	 * Dismissed in onResult when set.
	 */
	public ProgressDialog progressDialog = null;

	private String orderLabel;
	private Boolean surveysEnabled;
	private Boolean manualCreationAllowed;
	private Boolean deleteAllowed;

	public WorkOrderCursorAdapter(Context context, Cursor c, Activity activity) {
		super(context, c);
		this.self = this;
		this.context = context;
		this.cursor  = c;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.workOrderManager = new LanralorController(this.activity);
		// Settings are read once here; later changes take effect only in a new adapter.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		orderLabel = settings.getString(ConfigKey.wo_label.toString(), "Work Order");
		surveysEnabled = settings.getBoolean(ConfigKey.enable_surveys.toString(), true);
		manualCreationAllowed = settings.getBoolean(ConfigKey.allow_manual_work_order_creation.toString(), true);
		deleteAllowed = settings.getBoolean(ConfigKey.allow_work_order_delete.toString(), true);
	}

	/**
	 * Does nothing without a selected order. With no current fix it opens a geo URI at the order's
	 * coordinates with the address as the query; otherwise it opens a maps URL routing from the
	 * current fix to the order.
	 */
	private void openDirections() {
		if (selectedOrder != null) {
			final String info = selectedOrder.address + " " + selectedOrder.city + " " + selectedOrder.state + " " + selectedOrder.zip;
			final Location location = CertifiedLocationManager.getInstance(context.getApplicationContext()).getBestLocation();
			final String uriString;
			if (location == null)
				uriString = "geo:" + selectedOrder.location.getLatitude() + "," + selectedOrder.location.getLongitude() + "?q=" + info + "&z:8";
			else
				uriString = "http://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + selectedOrder.location.getLatitude() + "," + selectedOrder.location.getLongitude();
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
			context.startActivity(intent);
		}
	}

	/**
	 * Shows the current fix at zoom 8; without one it toasts the selected order number, so
	 * selectedOrder must be set.
	 */
	private void openLocation() {
		final Location location = CertifiedLocationManager.getInstance(context.getApplicationContext()).getBestLocation();
		if (location != null) {
			String uriString = "geo:" + location.getLatitude() + "," + location.getLongitude() + "?z=8";
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
			context.startActivity(intent);
		}
		else {
			Toast.makeText(context.getApplicationContext(), "Could not locate " + orderLabel + " " + selectedOrder.workOrderNumber, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Location extras are added only when a fix exists, so the receiver must treat GPS_LAT,
	 * GPS_LNG and GPS_ACCURACY as optional; WO_CERT_RANGE is always sent.
	 */
	private void openWorkOrderDetails() {
		final Intent intent = new Intent(context, WorkOrderDetailsActivity.class);
		intent.putExtra("WO_NUMBER", selectedOrder.workOrderNumber);

		final CertifiedLocationManager locMgr = CertifiedLocationManager.getInstance(context);
		final Location location = locMgr.getBestLocation();
		intent.putExtra("WO_CERT_RANGE", locMgr.getRangeMeters());
		if (location != null) {
			intent.putExtra("GPS_LAT", location.getLatitude());
			intent.putExtra("GPS_LNG", location.getLongitude());
			intent.putExtra("GPS_ACCURACY", location.getAccuracy());
		}
		try {
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException e) {
			DbLogger.addLog(context.getContentResolver(), "Could not start camera: " + e.getMessage());
			Toast.makeText(context, "Could not start the camera for " + orderLabel + " " + selectedOrder.workOrderNumber, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResult(Boolean result) {
		// The progress dialog is closed first, on every path.
		if (progressDialog != null)
			progressDialog.dismiss();

		if (pendingAction == "mapClick") {
			// For a map action, true reloads the order by number and opens directions; false falls
			// back to the current-location map.
			if (result == true) {
				this.selectedOrder = workOrderManager.findWorkOrder(this.selectedOrder.workOrderNumber);
				openDirections();
			}
			else
				openLocation();
		}
		else if (pendingAction == "photosClick") {
			// For photos the result is ignored and the reloaded order's details always open.
			this.selectedOrder = workOrderManager.findWorkOrder(this.selectedOrder.workOrderNumber);
			openWorkOrderDetails();
		}
	}

	@Override
	public void bindView(final View v, final Context context, final Cursor c) {
		// The adapter keeps the most recent context and cursor passed in.
		this.context = context;
		this.cursor = c;

		TextView woid = (TextView) v.findViewById(R.id.workOrderNumberText);
		woid.setText(c.getString(3));

		TextView clientCode = (TextView) v.findViewById(R.id.workOrderClientCodeText);
		// Rows are recycled, so the code is cleared and hidden first and shown again only for a
		// non-null, non-empty value.
		clientCode.setVisibility(View.GONE);
		clientCode.setText("");
		if (!c.isNull(2)) {
			String code = c.getString(2);
			if (!TextUtils.isEmpty(code)) {
				clientCode.setText(code);
				clientCode.setVisibility(View.VISIBLE);
			}
		}

		TextView status = (TextView) v.findViewById(R.id.workOrderStatusText);
		status.setText(c.getString(4));

		TextView address = (TextView) v.findViewById(R.id.addressText);
		// Column 7 is appended to column 6 only when non-empty; columns 8, 9 and 10 then follow
		// the comma, separated by spaces.
		final String suite = c.getString(7);
		String streetAddress;
		if (!TextUtils.isEmpty(suite))
			streetAddress = c.getString(6) + " " + suite;
		else
			streetAddress = c.getString(6);
		address.setText(streetAddress + ", " + c.getString(8) + " " + c.getString(9) + " " + c.getString(10));

		TextView services = (TextView) v.findViewById(R.id.servicesText);
		services.setText(c.getString(32));

		TextView dueDate = (TextView) v.findViewById(R.id.dueDateText);
		// Column 37 holds seconds, so it is multiplied by 1000 to get milliseconds; 0 means no due
		// date and hides the field.
		long dueMillis = c.getLong(37) * 1000L;
		long todayMillis = System.currentTimeMillis();
		if (dueMillis != 0L) {
			final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy", Locale.US);
			String sDueDate = format.format(new Date(dueMillis));
			// A due time strictly before the current instant shows red, otherwise grey; the full
			// time is compared, not just the day.
			if ((todayMillis - dueMillis) > 0)
				dueDate.setTextColor(Color.parseColor("#FF0000"));
			else
				dueDate.setTextColor(Color.parseColor("#666666"));
			dueDate.setText("Due: " + sDueDate);
			dueDate.setVisibility(View.VISIBLE);
		}
		else {
			dueDate.setText("");
			dueDate.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(final Context context, final Cursor c, final ViewGroup parent) {
		// Only inflates the row, which bindView fills; attachToRoot is false because the list adds
		// the view itself.
		return inflater.inflate(R.layout.work_order_list_item, parent, false);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
		// With a provider set, the constraint goes to it; otherwise the constraint is ignored and
		// the current cursor is returned.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		return cursor;
	}
}
