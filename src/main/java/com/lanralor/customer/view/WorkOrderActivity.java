/*
 * Shows the signed-in user's work orders from a content provider and lets the user filter them,
 * refresh them from the server, load numbers by hand or by barcode, create ad hoc ones from a
 * launch URI or a scan, and open the chosen one. onCreate loads user info, preferences and the
 * list adapter, then handles any launch URI. onResume rebinds the cursor, wake lock and upload
 * status listener, and may start an automatic refresh. Each refresh runs a GetWorkOrdersTask with
 * this activity as listener; onSyncComplete then checks versions, requeries, and starts the survey
 * template and answer loads, whose two flags decide which callback releases the wake lock.
 */
package com.lanralor.customer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanralor.customer.api.RefreshListener;
import com.lanralor.customer.api.GetWorkOrdersTask;
import com.lanralor.customer.api.ProgressListener;
import com.lanralor.customer.api.SurveyTemplateTask;
import com.lanralor.customer.api.SyncCompleteListener;
import com.lanralor.customer.api.SurveyAnswersTask;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.R;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.dialogs.ServiceStatusReceiver;
import com.lanralor.mobile.fragment.InputDialogFragment;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.IntentHandler;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.UploadListActivity;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WorkOrderActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks, SyncCompleteListener, ProgressListener,
		RefreshListener, IntentHandler {

	/**
	 * Kept from onCreateOptionsMenu so onKeyDown and onSaveInstanceState can reach the search item
	 * (id 1); it stays null until the menu has been built.
	 */
	private Menu optionsMenu;

	/**
	 * Set by a plain item click or by onSyncComplete after a single-number refresh, and read by
	 * openWorkOrderDetails and by dialogs 3 and 4; null means nothing is selected.
	 */
	private WorkOrder selectedWorkOrder;

	/**
	 * A boxed Boolean that onCreateOptionsMenu unboxes, so loadPreferences must run before the
	 * menu is built.
	 */
	private Boolean allowManualCreation;

	/**
	 * Rebuilt on every loadLabels call, so it is replaced on each onResume.
	 */
	private LanralorController workOrderActions;

	/**
	 * Null until setupSearchView runs from onCreateOptionsMenu; applyFilter reads it only when it
	 * is given null text.
	 */
	EditText searchEditText;

	ListView workOrderList;

	ContentResolver contentResolver;

	private SharedPreferences prefs;

	UserInfo userInfo;

	/**
	 * Set only when exactly one number is refreshed; onSyncComplete then looks that number up,
	 * selects it and offers it in dialog 3. Multi-number and full refreshes clear it, so nothing
	 * is selected afterwards.
	 */
	private String pendingWorkOrderNumber;

	/**
	 * Only full refreshes from loadLatestWorkOrders are stored here; while it is unfinished, both
	 * loadLatestWorkOrders and maybeAutoRefresh start nothing. onPause parks it in
	 * UploadService.pendingRefreshTask and onResume takes it back.
	 */
	private GetWorkOrdersTask refreshTask;

	private DialogCallback dialogCallback;

	private LayoutInflater layoutInflater;

	/**
	 * Created once in onResume and taken by loadLatestWorkOrders. It is released in
	 * onSyncComplete, in whichever survey callback finds the other load already done, and always
	 * in onPause.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * The failed-upload count seen at the last check; checkFailedUploads prompts only when the new
	 * count is larger than this value.
	 */
	int failedUploadCount = 0;

	/**
	 * The number of rows in the uploads provider; onPrepareOptionsMenu shows the Uploads group
	 * only when it is above zero.
	 */
	private int pendingUploadCount = 0;

	/**
	 * Taken from the first failed upload when it is a survey and passed to dialog 18.
	 */
	private String failedUploadName = "";
	private String failedUploadId = "";

	/**
	 * Progress values pushed into the progress dialog (id 1) by onPrepareDialog each time
	 * showDialog(1) runs.
	 */
	private int progressMax = 100;

	private int progress = 0;

	/**
	 * Created lazily on the first onCreateDialog call.
	 */
	private DialogFactory dialogFactory = null;

	/**
	 * True from the end of a sync until onSurveyTemplatesLoaded; while it is true,
	 * onSurveyAnswersLoaded leaves the wake lock held.
	 */
	private boolean refreshInProgress = false;

	/**
	 * True while survey answers are loading after a sync; while it is true,
	 * onSurveyTemplatesLoaded leaves the wake lock held.
	 */
	private boolean surveyAnswersLoading = false;

	/**
	 * Blocks maybeAutoRefresh while a launch URI is parsed or the login screen opened from
	 * onCreate is still pending.
	 */
	private boolean handlingIntent = false;

	/**
	 * Restored from saved state so onPrepareOptionsMenu can re-expand the search item after
	 * recreation.
	 */
	private boolean searchExpanded = false;

	/**
	 * When true, queryWorkOrders tracks hasWorkOrders, the Load menu item can appear, and full
	 * refreshes send only the numbers already stored.
	 */
	private boolean manualWorkOrderMgmt = false;

	/**
	 * Written only by queryWorkOrders under manual management, so otherwise it keeps its false
	 * default and the Delete All group stays hidden.
	 */
	private boolean hasWorkOrders = false;

	/**
	 * Holds the numbers of the last refreshWorkOrders call; onSyncComplete sends a geocode
	 * broadcast for each of them that it finds.
	 */
	private List orderNumbers = new ArrayList();

	/**
	 * Defaults used until loadLabels reads the configured labels from preferences.
	 */
	private String workOrderLabel = "Work Order";

	private String serviceLabel = "Service";

	private String surveyLabel = "Survey";

	Boolean helpHintShown = false;

	/**
	 * Filled by showHelpText and read when help dialog 0 is created and each time it is prepared,
	 * since showDialog reuses the dialog it built the first time.
	 */
	private String dialogTitle = "";

	private String dialogMessage = "";

	private int selectionIndex=0;
	
	String searchText;
	
	/**
	 * Reset to false in every onResume. With refresh-on-select on and this true, onSyncComplete
	 * skips dialog 3 and opens the refreshed work order directly.
	 */
	boolean skipAutoOpen = false;
	
	/**
	 * Row id of the item that started a refresh-on-select; -1 means none, and onSyncComplete needs
	 * it set to auto-open.
	 */
	private long selectedRowId = -1;

	/**
	 * Returns the longest run of characters both strings share, compared and returned in lower
	 * case with English rules; the result is empty if either input is null or empty. table[i][j]
	 * holds the length of the common run ending at S1[i] and S2[j]. Ties keep the first run found.
	 * Example: "WO-1001" and "wo-1002" match along one diagonal for six characters, giving
	 * "wo-100". Time and memory grow with the product of the two lengths.
	 */
	public static String longestCommonSubstring(String S1, String S2)
	{
	    int Start = 0;
	    int Max = 0;
	    if(S1==null || S1.length()==0 || S2==null || S2.length()==0){
	        return "";
	    }
	    StringBuilder lcs = new StringBuilder();
	    S1 = S1.toLowerCase(Locale.ENGLISH);
	    S2 = S2.toLowerCase(Locale.ENGLISH);
	    int[][] table = new int[S1.length()][S2.length()];
	    for (int i = 0; i < S1.length(); i++)
	    {
	        for (int j = 0; j < S2.length(); j++)
	        {
	            // A run only grows along the diagonal, so a cell is one more than its upper-left
	            // neighbour, or 1 on the first row or column.
	            if (S1.charAt(i) == S2.charAt(j))
	            {
	                if (i == 0 || j == 0)
	                {
	                    table[i][j] = 1;
	                }
	                else
	                {
	                    table[i][j] = table[i - 1][j - 1] + 1;
	                }
	                // A new maximum can exceed the old one by only one, because each row's values
	                // are at most one more than the previous row's. So when it starts at the same
	                // S1 position as the current run, appending S1[i] is enough; otherwise the run
	                // is copied afresh from S1.
	                if (table[i][j] > Max)
	                {
	                    Max = table[i][j];
	                    int newStart = i - table[i][j] + 1;
	                    if(Start==newStart) {
	                    	lcs.append(S1.charAt(i));
	                    }else {
	                    	lcs = new StringBuilder();
	                    	lcs.append(S1.substring(newStart, i+1));
	                    	Start = newStart;
	                    }
	                }
	            }
	        }
	    }
	    return lcs.toString();
	}

	
	
	/**
	 * Any fragment tagged "dialog" is removed in its own committed transaction before the new one
	 * is shown under the same tag, so at most one of these dialogs is on screen. Id 4 asks to
	 * confirm deleting everything and id 19 asks for a number to load; both report back through
	 * dialogCallback. Any other id only removes the old dialog.
	 */
	private void showSupportDialog(int id) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();

		DialogFragment newFragment = null;

		switch (id) {
		case 4:
			newFragment = MessageDialogFragment
					.newConfirmInstance(
							4,
							"All "
									+ workOrderLabel.toLowerCase(Locale.ENGLISH)
									+ "s will be deleted. This can not be undone!",
							"Delete All " + workOrderLabel + "s?", "Yes",
							"No", dialogCallback);
			break;
		case 19:
			newFragment = InputDialogFragment.newInstance(19, "Load "
					+ workOrderLabel, "Load", "Cancel", dialogCallback);
			
			break;
		default:
			break;
		}

		if (newFragment != null)
			newFragment.show(fm, "dialog");
	}

	/**
	 * Has two paths. With refresh_wo_on_select on and the server connected, it only records the
	 * row id and refreshes that single number, and onSyncComplete does the opening. Otherwise it
	 * builds the work order from the clicked row and opens it by type: null, empty or "photos" go
	 * to the details screen, and "survey" goes to the picture activity. Any other type does
	 * nothing.
	 */
	void onWorkOrderItemSelected(AdapterView adapterView, int position,
			long rowId) {

		if (PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean(
				ConfigKey.refresh_wo_on_select.toString(), false)
				&& UploadService.serverConnected) {

			// Read at the end of onSyncComplete to decide whether the refreshed order should be
			// opened automatically.
			selectedRowId = rowId;
			
			Adapter adapter = adapterView.getAdapter();
			Cursor c = (Cursor) adapter.getItem(position);

			if (c != null) {
				WorkOrder wo = WorkOrderProvider.fromCursor(c);
				refreshWorkOrders( new String[]{ wo.workOrderNumber} );
			}
		} else {

			Adapter adapter = adapterView.getAdapter();
			Cursor c = (Cursor) adapter.getItem(position);

			if (c != null) {
				selectedWorkOrder = WorkOrderProvider
						.fromCursor(c);

				if (selectedWorkOrder.workOrderType == null
						|| selectedWorkOrder.workOrderType.equals("")
						|| selectedWorkOrder.workOrderType.equals("photos")) {
					openWorkOrderDetails();
				} else if (selectedWorkOrder.workOrderType.equals("survey")) {
					workOrderActions.launchPictureActivity(this,
							selectedWorkOrder, null);
				}
			} else {
				DbLogger
						.addLog(getContentResolver(),
								"Could not start camera: null cursor");
				Toast.makeText(getBaseContext(),

				"Could not start the camera ", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * The action view must contain R.id.workOrderSearchText, because the cast and the listener
	 * calls below depend on it. Its expand/collapse, click and text-change events go to listener
	 * classes that are given this activity.
	 */
	private void setupSearchView(MenuItem searchItem) {
		searchItem.setOnActionExpandListener(new SearchCollapseListener(this));

		final View searchView = searchItem.getActionView();
		searchEditText = (EditText) searchView
				.findViewById(R.id.workOrderSearchText);
		searchEditText.setOnClickListener(new SearchClickListener(this));
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
	}

	/**
	 * Inserts an ad hoc work order and one matching service, both keyed by the same number, owned
	 * by the current user and marked "Ad Hoc". The caller's ContentValues object is filled in and
	 * inserted, so keys such as id or service must already have been taken out. The list is
	 * requeried right after the work order insert so the new row appears.
	 */
	private void addWorkOrder(String woNumber, ContentValues extraWOValues, String serviceName) {
		ContentValues values = extraWOValues;
		if( extraWOValues == null ){
			values = new ContentValues();
		}
		values.put("workOrderId", woNumber);
		values.put("workOrderNumber", woNumber);
		values.put("status", "Ad Hoc");
		values.put("owningUser", userInfo.userName);
		getContentResolver().insert(WorkOrderProvider.contentUri, values);
		if (workOrderList != null) {
			WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList
					.getAdapter();
			if (woAdapter != null) {
				woAdapter.changeCursor(queryWorkOrders());
			}
		}
		// and the corresponding service
		ContentValues serviceValues = new ContentValues();
		serviceValues.put("workOrderId", woNumber);
		serviceValues.put("workOrderNumber", woNumber);
		serviceValues.put("serviceId", woNumber);
		serviceValues.put("serviceName", serviceName);
		serviceValues.put("status", "Ad Hoc");
		getContentResolver().insert(ServiceProvider.contentUri, serviceValues);
	}

	/**
	 * Starts the answer load only when a list is given, the activity is not finishing and the
	 * server is connected. Dialog 7 stays up until onSurveyAnswersLoaded removes it.
	 */
	private void loadSurveyAnswers(List workOrderNumbers) {

		if (workOrderNumbers != null && !isFinishing() && UploadService.serverConnected) {
			showDialog(7);

			SurveyAnswersTask answersTask = new SurveyAnswersTask(
					getApplicationContext(), this, userInfo, workOrderNumbers);
			answersTask.execute();
		}
	}

	/**
	 * Uses request code 2, which onActivityResult handles by reloading labels or finishing, then
	 * re-reading user info and checking for an automatic refresh.
	 */
	private void launchLogin(boolean logoutAllowed) {
		Intent loginIntent = new Intent(
				getApplicationContext(), LoginActivity.class);
		loginIntent.putExtra("logout", logoutAllowed);
		startActivityForResult(loginIntent, 2);

	}

	/**
	 * Refreshes specific numbers from the server. An empty first entry or being offline only shows
	 * a toast. This task is not stored in refreshTask, so it does not block a full refresh, is not
	 * parked across onPause, and takes no wake lock.
	 */
	void refreshWorkOrders(String[] workOrderNumbers) {

		if (workOrderNumbers == null || workOrderNumbers.length <= 0
				|| TextUtils.isEmpty(workOrderNumbers[0])) {
			Toast.makeText(
					this,
					"Please enter a " + workOrderLabel + " number.",
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!UploadService.serverConnected) {
			Toast.makeText(
					this,
					"Offline, cannot add "
							+ workOrderLabel.toLowerCase(Locale.ENGLISH) + "s.",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// Arrays.asList returns a fixed-size list backed by the given array; onSyncComplete later
		// iterates it to send geocode requests.
		orderNumbers = Arrays.asList(workOrderNumbers);
		
		if (orderNumbers != null) {
			
			String searchText;
			
			if( orderNumbers.size() > 1 ){
				pendingWorkOrderNumber = null;
				searchText = (String)orderNumbers.get(0);
				for( int i=1; i<orderNumbers.size(); i++ ){
					searchText = longestCommonSubstring( searchText, (String)orderNumbers.get(i));
				}
			} else {
				// Only a single-number refresh sets a pending number, so only that case selects an
				// order and shows dialog 3 after the sync.
				pendingWorkOrderNumber = workOrderNumbers[0];
				searchText = workOrderNumbers[0];
			}
			
			if (!isFinishing()) {
				try {
					// Dialog 1 is the progress dialog; a failure to show it must not stop the
					// refresh.
					showDialog(1);
				} catch (Exception e) {
					// ignore
				}
			}
			try {
	
				if (userInfo == null) {
					userInfo = UserInfo
							.getInstance(getApplicationContext());
				}
				new GetWorkOrdersTask(this, this,
						userInfo, null, orderNumbers).execute();
			} catch (IllegalStateException eise) {
				Log.e("ExamplesoftWorkOrderPicker", "refreshWorkOrders exception " + eise);
			}
		} else {
			Toast.makeText(
					this,
					"Please enter a " + workOrderLabel.toLowerCase(Locale.ENGLISH)
							+ " number.", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps help ids 1 to 9 to a title and message built with the current labels, then shows
	 * generic dialog 0. An unknown id returns before anything is shown. Example: id 5 with label
	 * "Job" gives the title "Refresh Jobs".
	 */
	void showHelpText(int id) {
		switch (id) {
		case 1:
			dialogTitle = "Add " + workOrderLabel;
			dialogMessage = "Tap here to create a new " + workOrderLabel;
			break;
		case 2:
			dialogTitle = workOrderLabel + " Filter";
			dialogMessage = workOrderLabel
					+ "s will be filtered based on the value typed here";
			break;
		case 3:
			dialogTitle = "Clear Filter";
			dialogMessage = "Tap here to clear the filter text and show all "
					+ workOrderLabel + "s";
			break;
		case 4:
			dialogTitle = "Options Drawer";
			dialogMessage = "Tap here to show a list of options for the application.";
			break;
		case 5:
			dialogTitle = "Refresh " + workOrderLabel + "s";
			dialogMessage = "Tap here to refresh your list of " + workOrderLabel
					+ "s from the server.";
			break;
		case 6:
			dialogTitle = "Configuration Options";
			dialogMessage = "Tap here to configure the application including login management.";
			break;
		case 7:
			dialogTitle = "Help Mode";
			dialogMessage = "Tap here to enable Help Mode and then tap another control to view help on it.";
			break;
		case 8:
			// The upload gallery help mentions survey uploads only when surveys are enabled, which
			// is the default.
			boolean enableSurveys = prefs.getBoolean(
					ConfigKey.enable_surveys
							.toString(), true);
			dialogTitle = "Upload Gallery";
			dialogMessage = "Tap here to view the photos"
					+ (enableSurveys ? ", and survey uploads," : "")
					+ " for your " + workOrderLabel + "s";
			break;
		case 9:
			dialogTitle = workOrderLabel + " Item Help";
			dialogMessage = "Tap an item to begin working on it.  Tap the button to the right for other options for the item.";
			break;
		default:
			return;
		}
		helpHintShown = false;
		showDialog(0);
	}

	/**
	 * Builds an SQL condition that matches the trimmed text as a substring of the number, address
	 * fields, zip, serviceSearch or clientCode, and hands it to the adapter's Filter, which passes
	 * it to the filter query provider set in setupList. Null text means the current search box
	 * text. Nothing happens when the adapter's cursor is null or closed. Example: "  12 " becomes
	 * "workOrderNumber LIKE '%12%' OR address1 LIKE '%12%' ...".
	 */
	final void applyFilter( String filterText) {
		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		Cursor cursor = woAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			if(filterText==null) {
				filterText = searchEditText.getText().toString();
			}
			// quotes are doubled so the text stays inside the SQL literals
			filterText = filterText.trim().replace("'", "''");
			StringBuilder sb = new StringBuilder();
			sb.append(" ( ").append(
					"workOrderNumber LIKE '%" + filterText
							+ "%'").append(
					// Search through address as well
					" OR address1 LIKE '%" + filterText + "%'").append(
					" OR address2 LIKE '%" + filterText + "%'").append(
					" OR city LIKE '%" + filterText + "%'").append(
					" OR state LIKE '%" + filterText + "%'").append(
					" OR zip LIKE '%" + filterText + "%'").append(
					" OR serviceSearch LIKE '%" + filterText + "%'")
					.append(" OR clientCode LIKE '%" + filterText + "%'")
					.append(" ) ");

			woAdapter.getFilter().filter(sb);
		}
	}

	/**
	 * Loads the feature flags and labels. The defaults below are written only when the key is
	 * absent, so a value the user has already changed is never overwritten.
	 */
	private void loadPreferences() {
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		allowManualCreation = prefs
				.getBoolean(
						ConfigKey.allow_manual_work_order_creation
								.toString(), true);

		manualWorkOrderMgmt = prefs
				.getBoolean(
						ConfigKey.manual_work_order_mgmt
								.toString(), false);

		// set up default autoPopulate
		if (!prefs.contains("autoPopulate")) {
			prefs.edit().putBoolean("autoPopulate", true).commit();
		}

		// the camera notification bar is disabled by default on this model
		if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I727")
				&& !prefs
						.contains("disable_camera_notification_bar")) {
			prefs.edit()
					.putBoolean(
							"disable_camera_notification_bar", true).commit();
		}

		loadLabels();
	}
	
	/**
	 * Splits on every character other than ASCII letters, digits, underscore and hyphen. Example:
	 * "WO-1 WO_2,3" gives ["WO-1", "WO_2", "3"]. A leading separator yields an empty first
	 * element, which refreshWorkOrders rejects; String.split drops trailing empty elements.
	 */
	final String[] splitWords( String phrase ){
		return phrase.split("[^0-9a-zA-Z\\_\\-]");
	}

	/**
	 * Runs from loadPreferences, from every onResume and after login, so label changes made in the
	 * preferences appear when the user returns. The action bar title is the plural label, e.g.
	 * "Work Orders".
	 */
	private void loadLabels() {

		workOrderActions = new LanralorController(this);

		if( prefs == null ){
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}

		workOrderLabel = prefs.getString(
				ConfigKey.wo_label.toString(),
				"Work Order");

		serviceLabel = prefs.getString(
				ConfigKey.service_label
						.toString(),
				"Service");

		surveyLabel = prefs.getString(
				ConfigKey.survey_label
						.toString(),
				"Survey");

		getSupportActionBar().setTitle(workOrderLabel + "s");
	}

	/**
	 * The adapter starts from a direct query; setupList must run before anything that reads
	 * workOrderList, such as applyFilter, onResume or onDestroy.
	 */
	private void setupList() {
		
		Cursor c = queryWorkOrders();

		WorkOrderCursorAdapter woAdapter = new WorkOrderCursorAdapter(this, c,
				this);
		woAdapter.setFilterQueryProvider(new WorkOrderFilterProvider(this));
		workOrderList = (ListView) findViewById(R.id.workOrderList);
		workOrderList.setAdapter(woAdapter);
		workOrderList.setTextFilterEnabled(true);
		workOrderList.setFocusable(false);

		workOrderList
				.setOnItemClickListener(new ItemClickListener(this));
	}

	/**
	 * Returns the current user's orders by due date ascending, then number descending; userInfo
	 * must be set. The caller owns the cursor, and changeCursor closes the previous one. Under
	 * manual management it also updates hasWorkOrders and rebuilds the menu so Delete All shows or
	 * hides.
	 */
	final Cursor queryWorkOrders() {
		String where = "owningUser =?";
		String[] whereArgs = { userInfo.userName };

		String[] projection = null;

		Uri contentUri = WorkOrderProvider.contentUri;

		Cursor retCursor = getContentResolver().query(contentUri, projection,
				where, whereArgs, "dueDate ASC, workOrderNumber DESC");
		if (manualWorkOrderMgmt) {
			if (retCursor.getCount() <= 0) {
				hasWorkOrders = false;
			} else {
				hasWorkOrders = true;
			}
			invalidateOptionsMenu();
		}
		return retCursor;
	}

	/**
	 * Handles launch URIs. The path "/load" refreshes the query string as a single number, and a
	 * missing query ends in the empty-number toast. The path "/create" reads key=value pairs split
	 * on "&": "service" sets the service name, "id" becomes the number, and every other key
	 * becomes a column. Example: id=123&service=Gutter&city=Springfield creates order 123 with
	 * that city and a service named "Gutter".
	 */
	private void handleIntentUri() {
		Intent intent = getIntent();
		String intentData = intent.getDataString();
		if (intentData != null) {
			handlingIntent = true;
			String path = null;
			String query = null;
			try {
				URI uri = new URI(intentData);
				path = uri.getPath();
				query = uri.getQuery();
			} catch (URISyntaxException e) {
				DbLogger.addLog(getContentResolver(),
						"Error parsing URI: " + intentData);
			}
			if ("/load".equalsIgnoreCase(path)) {
				DbLogger.addLog(getContentResolver(), "load: " + query);

				refreshWorkOrders( new String[]{ query} );
			} else if ("/create".equalsIgnoreCase(path) && query != null) {
				DbLogger.addLog(getContentResolver(), "create: " + query);
				query = URLDecoder.decode(query);
				ContentValues values = new ContentValues();
				String service = "Service";
				// split on ampersand
				String[] fields = query.split("&");
				if( fields != null && fields.length > 0 ) {
					for( String field : fields ){
						String[] pairs = field.trim().split("=" );
						// A field without exactly one "=" is skipped, e.g. "a=b=c" splits into
						// three parts.
						if( pairs != null && pairs.length == 2 ){
							if( "service".equalsIgnoreCase(pairs[0])) {
								service = pairs[1];
							} else {
								values.put(pairs[0], pairs[1]);
							}
						}
					}
				}
				String woNumber = values.getAsString( "id" );
				// fields already put in values, so remove id field:
				values.remove("id");
				
				// create work order
				if( woNumber != null ){
					addWorkOrder(woNumber, values, service);
				}
			}
			// Only reset when the intent had data, so a flag set before launchLogin in onCreate
			// stays set when there is no data.
			handlingIntent = false;
		}
	}

	/**
	 * Starts a full refresh when online and no stored refresh is still running. Under manual
	 * management it sends every workOrderId stored on the device, whatever its owner, and returns
	 * silently if there are none. It clears both survey flags and the pending number so the sync
	 * selects nothing, takes the wake lock, and shows progress dialog 1 from zero.
	 */
	private void loadLatestWorkOrders() {

		if (!UploadService.serverConnected) {
			Toast.makeText(
					this,
					"Offline, cannot load latest "
							+ workOrderLabel.toLowerCase(Locale.ENGLISH)
							+ "s", Toast.LENGTH_LONG).show();
			return;
		}

		if (refreshTask == null
				|| refreshTask.getStatus().compareTo(
						AsyncTask.Status.FINISHED) == 0) {
			List woNums = null;
			if (prefs
					.getBoolean("manual_work_order_mgmt", false)) {

				// only refresh the work orders already stored on the device
				Cursor woCursor = contentResolver.query(WorkOrderProvider.contentUri,
						new String[] { "workOrderId" }, null, null, null);
				woNums = new ArrayList();
				while (woCursor.moveToNext()) {
					woNums.add(woCursor.getString(0));
				}
				woCursor.close();

				if( woNums.size() == 0 ) return;
			}
			surveyAnswersLoading = false;
			refreshInProgress = false;
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			if (userInfo == null) {
				userInfo = UserInfo
						.getInstance(getApplicationContext());
			}
			pendingWorkOrderNumber = null;
			refreshTask = new GetWorkOrdersTask(this, this,
					userInfo, woNums, null );
			refreshTask.execute();
			progress = 0;
			if (!isFinishing()) {
				showDialog(1);
			}
		}
	}

	/**
	 * Passes the number, the certified location range and, when a best location exists, its
	 * latitude, longitude and accuracy. A missing details activity is logged and reported instead
	 * of crashing.
	 */
	private void openWorkOrderDetails() {
		if (selectedWorkOrder == null) {
			Toast.makeText(
					this,
					"Select a "
							+ workOrderLabel.toLowerCase(Locale.ENGLISH)
							+ " and "
							+ serviceLabel.toLowerCase(Locale.ENGLISH)
							+ " first.", Toast.LENGTH_SHORT).show();
		} else {
			// open the details activity
			Intent intent = new Intent(this,
					WorkOrderDetailsActivity.class);

			intent.putExtra("WO_NUMBER", selectedWorkOrder.workOrderNumber);
			CertifiedLocationManager cert = CertifiedLocationManager
					.getInstance(this);
			Location best = cert.getBestLocation();
			intent.putExtra("WO_CERT_RANGE", cert.getRangeMeters());
			if (best != null) {
				intent.putExtra("GPS_LAT", best.getLatitude());
				intent.putExtra("GPS_LNG", best.getLongitude());
				intent.putExtra("GPS_ACCURACY", best.getAccuracy());
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				DbLogger.addLog(getContentResolver(), "Could not start "
						+ workOrderLabel + " details: " + anfe.getMessage());
				Toast.makeText(
						this,
						"Could not start the " + workOrderLabel
								+ " Details for " + workOrderLabel + " "
								+ selectedWorkOrder.workOrderNumber, Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	/**
	 * Does nothing when surveys are disabled. Otherwise it collects the distinct non-null
	 * surveyTemplateId values from the services provider and runs SurveyTemplateTask on them, even
	 * when the array is empty; onSurveyTemplatesLoaded receives the result.
	 */
	private void loadSurveyTemplates() {

		// load survey project templates
		if (prefs.getBoolean(ConfigKey.enable_surveys.toString(), true)) {

			SurveyTemplateTask stTask = new SurveyTemplateTask(this, this, userInfo);
			String[] projection = { "surveyTemplateId" };
			Uri contentUri = Uri.withAppendedPath(ServiceProvider.contentUri, "distinct");
			Cursor templateCursor = getContentResolver().query(contentUri, projection, null, null, "surveyTemplateId ASC");
			List templateIds = new ArrayList();
			while(templateCursor.moveToNext()) {
				if (!templateCursor.isNull(0)) {
					templateIds.add( templateCursor.getString(0));
				}
			}
			templateCursor.close();
			stTask.execute( (String[])templateIds.toArray(new String[templateIds.size()]) );
		}
	}

	/**
	 * Deletes only the rows currently in the list, so an active filter limits what goes, together
	 * with each order's services. Ids are read from column index 1 of each row, all before any
	 * delete, so the list cursor is not read while rows are being removed.
	 */
	final void deleteListedWorkOrders() {
		int totalSize = workOrderList.getCount();
		String[] woIds = new String[totalSize];
		for (int i=0; i<totalSize; i++) {
			woIds[i] = ((Cursor)workOrderList.getItemAtPosition(i)).getString(1);
		}
		for (String woId : woIds) {
			contentResolver.delete(WorkOrderProvider.contentUri, "workOrderId=?", new String[] { woId });
			contentResolver.delete(ServiceProvider.contentUri, "workOrderId=?", new String[] { woId });
		}
	}

	/**
	 * Gathers column index 3 of every row in the adapter's current cursor, which includes any
	 * active filter, and requests survey answers for those values.
	 */
	private void loadListedSurveyAnswers() {
		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		Cursor c = woAdapter.getCursor();
		List workOrderNumbers = new ArrayList(c.getCount());
		c.move(-1);
		while (c.moveToNext()) {
			workOrderNumbers.add(c.getString(3));
		}
		c.move(-1);
		loadSurveyAnswers(workOrderNumbers);
	}

	/**
	 * Runs only when no launch URI or login is pending and no stored refresh is running. A
	 * threshold of 0 disables it. It refreshes when the last refresh time is 0 or older than the
	 * threshold in whole minutes. Example: a 30-minute threshold and a refresh 30 min 59 s ago
	 * gives 30, which is not over 30, so nothing happens; at 31 it refreshes.
	 */
	private void maybeAutoRefresh() {
		if( !handlingIntent &&
				(refreshTask == null
						|| refreshTask.getStatus().compareTo(
								AsyncTask.Status.FINISHED) == 0) ) {

			// Refresh the work orders if the last refresh is too old
			int workOrderRefreshMinutes = prefs.getInt(
					ConfigKey.force_work_order_refresh_minutes.toString(), 0);
			if (workOrderRefreshMinutes > 0) {
				long lastRefresh = userInfo
						.getLastWoRefreshTime(prefs);

				workOrderRefreshMinutes = prefs.getInt(
						ConfigKey.force_work_order_refresh_minutes
								.toString(), 0);
				long minutesSinceRefresh = (System.currentTimeMillis() - lastRefresh) / 1000 / 60;

				if (workOrderRefreshMinutes > 0
						&& (lastRefresh == 0 || minutesSinceRefresh > workOrderRefreshMinutes)) {
					loadLatestWorkOrders();
				}
			}
		}
	}

	/**
	 * Counts every row in the uploads provider, whatever its status, and rebuilds the menu so the
	 * Uploads group tracks the count.
	 */
	private void updateUploadCount() {
		String[] projection = new String[] { "_id" };
		Cursor uploadsCursor = getContentResolver().query(UploadsProvider.contentUri,
				projection, null, null, null);
		if (uploadsCursor != null) {
			pendingUploadCount = uploadsCursor.getCount();
			invalidateOptionsMenu();
		}
		uploadsCursor.close();
	}

	/**
	 * Counts uploads that failed at least 3 times and are not complete. It prompts only when the
	 * count grew since the last check, so the same failures do not prompt on every resume, and it
	 * always stores the new count, so a smaller count lowers the baseline. Example: 2 then 3
	 * prompts once, and a later 3 stays quiet.
	 */
	private void checkFailedUploads() {
		DbLogger.addLog(getContentResolver(),
				"Checking for failed uploads.");
		Cursor failedCursor = getContentResolver().query(
				UploadsProvider.contentUri,
				null,
				"failureCount>=? AND uploadStatus!=?",
				new String[] { "3", "UPLOAD_COMPLETE" },
				"_id ASC");

		if (failedCursor != null) {
			if (failedCursor.getCount() > 0
					&& failedCursor.getCount() > failedUploadCount) {
				failedUploadCount = failedCursor.getCount();

				if (failedCursor.moveToFirst()) {
					// Columns are read by fixed index, so this depends on the uploads provider's
					// column order. A first row of type "survey", in any case, gets the
					// single-upload dialog 18; anything else gets the retry-all dialog 17.
					String type = failedCursor.getString(52);
					if (type != null
							&& type.toLowerCase(Locale.ENGLISH).equals("survey")) {
						failedUploadName = failedCursor
								.getString(11);
						failedUploadId = failedCursor.getString(56);
						showDialog(18);
					} else {
						showDialog(17);
					}
				} else {
					showDialog(17);
				}
			}
			failedUploadCount = failedCursor.getCount();
			DbLogger.addLog(getContentResolver(), "Failed upload count: "
					+ failedUploadCount);
			failedCursor.close();
		}
	}

	/**
	 * Creates the loader for the current user's work orders.
	 * 
	 * @param loaderId
	 *            the loader id
	 * @param args
	 *            the load arguments
	 */
	@Override
	public Loader onCreateLoader(int loaderId, Bundle args) {
		// Uses the same owner filter and sort order as queryWorkOrders, so the loaded rows match
		// the directly queried ones.
		String where = "owningUser =?";
		String[] whereArgs = { userInfo.userName };
		Uri contentUri = WorkOrderProvider.contentUri;
		
		return new CursorLoader(
				this, contentUri,
				null, where, whereArgs,
				"dueDate ASC, workOrderNumber DESC");
	}

	/**
	 * Called when the work order refresh has completed.
	 */
	@Override
	public void onSyncComplete() {

		// The wake lock taken by loadLatestWorkOrders is released as soon as the server refresh
		// ends.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Re-read from the stored instance so the authentication and version checks below use it
		// rather than the copy held by the activity.
		userInfo = UserInfo.getInstance(this);
		if (!userInfo.authenticated) {
			Toast.makeText(this, "Invalid username or password.",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Stays 0 if the package lookup fails, so any required minimum above 0 then takes the
			// forced upgrade path.
			int currentVersion = 0;
			try {
				currentVersion = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				DbLogger.addLog(getContentResolver(),
						"Could not retrieve app version from PackageInfo.");
				Log.e("ExamplesoftWorkOrderPicker",
						"Could not retrieve app version from PackageInfo.");
			}

			// Example: a required version of 42 with version 40 installed marks the user
			// unauthenticated, stores that, opens the store search for this package and finishes
			// the activity.
			if (userInfo.requiredMinimumVersion > currentVersion) {
				userInfo.authenticated = false;
				UserInfo.setInstance(this, userInfo);
				Toast.makeText(this,
						"Please install the newest version of Examplesoft.",
						Toast.LENGTH_LONG).show();

				Uri uri = Uri
						.parse("market://search?q=pname:" + getPackageName());
				startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
				finish();
				return;
			}

			// A suggested minimum only shows upgrade dialog 11; the method goes on.
			if (userInfo.suggestedMinimumVersion > currentVersion) {
				if (!isFinishing()) {
					showDialog(11);
				}
			}

			boolean refreshOnSelect = PreferenceManager
					.getDefaultSharedPreferences(this)
					.getBoolean(
							ConfigKey.refresh_wo_on_select.toString(),
							false);
			
			// Removing dialog 1 throws IllegalArgumentException when it was never created, which
			// the catch absorbs.
			try {
				progressMax = 100;
				progress = 0;
				removeDialog(1);
			} catch (IllegalArgumentException iae) {
				// the dialog is not showing
			}

			// Cleared so that only a single-number refresh leaves an order selected.
			selectedWorkOrder = null;

			if (pendingWorkOrderNumber != null) {
				// Get the WO for this number
				selectedWorkOrder = workOrderActions
						.findWorkOrder(pendingWorkOrderNumber);
				// Returning here also skips the requery, the template and answer loads and the
				// geocode broadcasts below.
				if (selectedWorkOrder == null) {
					Toast.makeText(
							getApplicationContext(),
							"Could not find "
									+ workOrderLabel.toLowerCase(Locale.ENGLISH)
									+ ": " + pendingWorkOrderNumber,
							Toast.LENGTH_LONG).show();
					return;
				}
				if (refreshOnSelect) {
					selectedRowId = selectedWorkOrder.id;
				}
				// removeDialog comes first so showDialog builds dialog 3 again with the new
				// selection instead of reusing one bound to an older order. It is skipped only
				// under refresh-on-select with skipAutoOpen, where the order is opened at the end
				// instead.
				if( !isFinishing() && (!refreshOnSelect || (refreshOnSelect && !skipAutoOpen)) ){
					removeDialog(3);
					showDialog(3);
				}
			}

			// Requery so the list shows the synced rows; changeCursor closes the old cursor.
			WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
			woAdapter.changeCursor(queryWorkOrders());
			// Set before the template load starts so onSurveyAnswersLoaded will not release the
			// wake lock while templates are still loading.
			refreshInProgress = true;

			loadSurveyTemplates();

			// For each number from the last refreshWorkOrders call that exists locally, it
			// broadcasts package name + ".GEOCODE_ADDRESS" with the address and the row's content
			// URI (provider URI plus row id) as the place to write the result.
			if (orderNumbers!=null && orderNumbers.size() > 0) {

				// update geocoding on the new wos
				Iterator iter = orderNumbers.iterator();

				while (iter.hasNext()) {
					WorkOrder workOrder = workOrderActions
							.findWorkOrder((String)iter.next());
					if( workOrder != null ){
						Intent addressIntent = new Intent(
								getPackageName()
										+ ".GEOCODE_ADDRESS");
						addressIntent.putExtra("address",
								workOrder.getAddress());
						addressIntent.putExtra(
								"updateUri",
								Uri.withAppendedPath(
										WorkOrderProvider.contentUri,
										Integer.toString(
												workOrder.id))
										.toString());
						getApplicationContext().sendBroadcast(
								addressIntent);
					}
				}
			}

			// Set before the answer load starts so onSurveyTemplatesLoaded will not release the
			// wake lock while answers are still loading.
			surveyAnswersLoading = true;
			loadListedSurveyAnswers();
			
			// The auto-open path needs refresh-on-select, skipAutoOpen and a recorded row; the
			// type checks mirror onWorkOrderItemSelected.
			if( refreshOnSelect && skipAutoOpen && selectedRowId != -1 ) {
				// open the details
				if( selectedWorkOrder != null && (selectedWorkOrder.workOrderType == null
						|| selectedWorkOrder.workOrderType.equals("")
						|| selectedWorkOrder.workOrderType.equals("photos"))){
					openWorkOrderDetails();
				} else if( selectedWorkOrder != null && selectedWorkOrder.workOrderType.equals("survey")){
					workOrderActions.launchPictureActivity(
							this, selectedWorkOrder, null);
				}
			}
		}
	}

	@Override
	public void onPingSuccess(Intent intent) {
	}

	/**
	 * Clears the adapter's cursor when the loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		// swapCursor, unlike changeCursor, does not close the old cursor, which belongs to the
		// loader.
		woAdapter.swapCursor(null);
	}

	/**
	 * Swaps the loaded cursor into the work order list.
	 * 
	 * @param loader
	 *            the loader that finished
	 * @param cursor
	 *            the loaded cursor
	 */
	public void onCursorLoaded(Loader loader, Cursor cursor) {

		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		// update the adapter with a new cursor
		woAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoadFinished(
			Loader loader,
			Object data) {
		// LoaderCallbacks is implemented raw, so the data arrives as Object and is cast to the
		// Cursor the CursorLoader produces.
		onCursorLoaded(loader,
				(Cursor) data);
	}

	/**
	 * Stores the values and calls showDialog(1); once the dialog exists, showDialog runs
	 * onPrepareDialog again, which copies progress and max into the ProgressDialog.
	 */
	@Override
	public void onProgressUpdate(Integer value, Integer max) {
		progressMax = max;
		progress = value;
		if (!isFinishing()) {
			showDialog(1);
		}
	}

	@Override
	public void onSurveyTemplatesLoaded(String error) {

		refreshInProgress = false;

		try {
			// Dialog 5 is the template loading dialog; removing one that was never created throws
			// IllegalArgumentException, which is absorbed.
			removeDialog(5);
		} catch (IllegalArgumentException ignored) {
			// the dialog is not showing
		}
		// Released here only if answers are not still loading; otherwise onSurveyAnswersLoaded
		// releases it.
		if (!surveyAnswersLoading && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Broadcasts package name + ".CHECK_UPLOADS_UPDATE_STATUS" with the uploader status flag set.
	 * Replies come through onServiceStatus, for which this activity registers with
	 * ServiceStatusReceiver in onResume, just before this call.
	 */
	public void requestUploadStatusUpdate() {
		Intent checkIntent = new Intent(getPackageName()
				+ ".CHECK_UPLOADS_UPDATE_STATUS");
		checkIntent.putExtra(
				UploadService.uploaderStatusAction, true);
		sendBroadcast(checkIntent);
	}

	@Override
	public void onServiceStatus(Intent intent) {

		// this gets run when there's a service broadcast sent back

		Bundle bundle = intent.getExtras();
		// Sets the subtitle to the pending count with a singular form for one: 0 gives "No Uploads
		// Pending", 1 gives "1 Upload Pending", 3 gives "3 Uploads Pending".
		if (bundle.containsKey(UploadService.pendingCountAction)) {
			int pending = bundle
					.getInt(UploadService.pendingCountAction);
			if (pending == 0) {
				getSupportActionBar().setSubtitle("No Uploads Pending");
			} else if (pending == 1) {
				getSupportActionBar().setSubtitle(pending + " Upload Pending");
			} else {
				getSupportActionBar().setSubtitle(pending + " Uploads Pending");
			}

		}
		bundle.containsKey(UploadService.pauseAction);

	}

	@Override
	public void onSurveyAnswersLoaded(String error) {

		surveyAnswersLoading = false;

		// A non-empty error is shown using the configured survey label, e.g. "Error loading survey
		// answers: ...".
		if (!TextUtils.isEmpty(error)) {

			Toast.makeText(getApplicationContext(),
					"Error loading " + surveyLabel.toLowerCase(Locale.ENGLISH) + " answers: "
							+ error, Toast.LENGTH_LONG).show();
		}

		try {
			removeDialog(7);
		} catch (IllegalArgumentException iae) {

			DbLogger.addLog(getContentResolver(),
					"refreshWorkOrders exception " + iae);
		}
		// Released here only if the template load is not still running; otherwise
		// onSurveyTemplatesLoaded releases it.
		if (!refreshInProgress && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	/**
	 * Any upload row with status "VERSION" shows upgrade dialog 10; onResume runs this before the
	 * failed-upload check.
	 */
	public void checkUpgradeRequired() {
		ContentResolver cntRes = getContentResolver();

		DbLogger.addLog(cntRes, "Checking for required upgrades.");

		Cursor versionCursor = cntRes.query(
				UploadsProvider.contentUri,
				null,
				"uploadStatus=?",
				new String[] { "VERSION" },
				"_id ASC");

		if ( versionCursor != null) {

			if (versionCursor.getCount() > 0) {
				showDialog(10);
			}

			versionCursor.close();
		}
	}

	
	/**
	 * Handles three request codes: the barcode scan from IntentIntegrator, the login screen (2)
	 * and code 3, which only records in preferences that the tutorial was seen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		Log.d("ExamplesoftWorkOrderPicker", "onActivityResult requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_OK && intent != null) {
				IntentResult result = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, intent);

				// Got back scanned info, find the work order

				String code = result.getContents();
				
				// might contain a WO create request, scanning bar code creating a new WO
				if(code.indexOf("workOrderId")>=0 ){
					ContentValues values = new ContentValues();
					String service = "Service";
					// split on new line
					String[] fields = code.split("\n");
					if( fields != null && fields.length > 0 ) {
						for( String field : fields ){
							String[] pairs = field.trim().split("=" );
							if( pairs != null && pairs.length == 2 ){
								if( "service".equalsIgnoreCase(pairs[0])) {
									service = pairs[1];
								} else {
									values.put(pairs[0], pairs[1]);
								}
							}
						}
					}
					addWorkOrder(values.getAsString("workOrderId"), values, service);
				} else {
					// Other scans are split into words and refreshed as numbers; e.g. "WO-7 WO-8"
					// refreshes both.
					refreshWorkOrders( splitWords(code));
				}

			}
		} else if (requestCode == 2) {

			// RESULT_FIRST_USER reloads the labels and result code 2 finishes; in every case user
			// info is re-read and the flag set before launchLogin is cleared, so the automatic
			// refresh check can run.
			if (resultCode == RESULT_FIRST_USER) {

				// reload the labels
				loadLabels();
			} else if (resultCode == 2) {
				finish();
			}

			userInfo = UserInfo.getInstance(getApplicationContext());
			handlingIntent = false;
			maybeAutoRefresh();
		} else if (requestCode == 3) {

			// remember that the tutorial was seen
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("tutorialSeen", true);
			editor.commit();
		}
	}

	/**
	 * The steps run in order: user info, dialog callback, layout, preferences, login check, list,
	 * launch URI. loadPreferences must come before setupList because queryWorkOrders reads
	 * manualWorkOrderMgmt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		helpHintShown = false;
		final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
		
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// Load up the user info
			userInfo = (UserInfo) extras
					.getSerializable("com.lanralor.customer.model.UserInfo");
		} else {

			userInfo = UserInfo
					.getInstance(getApplicationContext());
		}

		// Set up the dialog callback and listener
		dialogCallback = new DialogCallback(this);

		// re-set the dialog callback if the fragment is still active
		MessageDialogFragment oldFragment = (MessageDialogFragment)
				getSupportFragmentManager().findFragmentByTag("dialog");
		// After recreation a dialog fragment can outlive the old activity, so it is pointed at the
		// new callback.
		if (oldFragment != null) {
			oldFragment.setListener(dialogCallback);
		}
		
		setContentView(R.layout.new_work_order_picker);

		layoutInflater = LayoutInflater.from(this);
		contentResolver = getContentResolver();

		loadPreferences();

		// The stored instance replaces any user info taken from the extras above.
		userInfo = UserInfo
				.getInstance(getApplicationContext());
		// Setting handlingIntent before opening login keeps maybeAutoRefresh from refreshing until
		// the login result arrives.
		if (!userInfo.authenticated) {
			// We need to show the login activity
			handlingIntent = true;
			launchLogin(true);
		}

		setupList();

		handleIntentUri();
	}

	/**
	 * Builds each numbered dialog once; later showDialog calls reuse it, and only onPrepareDialog
	 * updates it. Dialogs 3 and 4 receive selectedWorkOrder when created, which is why
	 * onSyncComplete removes dialog 3 before showing it again. Ids with no case return null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (dialogFactory == null) {
			dialogFactory = DialogFactory
					.getInstance(getBaseContext());
		}

		switch (id) {
		// Generic help dialog
		case 0:

			dialog = dialogFactory
						.createDialog(
								DialogFactory.DIALOG_MESSAGE,
								this, dialogTitle, dialogMessage);
			break;
		case 1:
				dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_LOADING,
					this, progress, progressMax);
			
			break;
		case 3:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_SAVE_WORK_ORDER,
					this, selectedWorkOrder, workOrderList);
			break;
		case 4:
			dialog = dialogFactory.createDialog(
					DialogFactory.DELETE_WORK_ORDER, this,
					selectedWorkOrder, workOrderList);
			break;
		case 5:
			dialog = dialogFactory
					.createDialog(
							DialogFactory.DIALOG_LOADING_TEMPLATES,
							this);
			break;
		case 6:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Delete All " + workOrderLabel + "s")
			.setMessage(
					"This will remove all currently loaded "
							+ workOrderLabel
									.toLowerCase(Locale.ENGLISH)
							+ "s from this device.\n\nDelete all "
							+ workOrderLabel
									.toLowerCase(Locale.ENGLISH)
							+ "s?")
			.setPositiveButton("Yes",
					new DeleteConfirmListener(this))
			.setNegativeButton("No",
					new DeleteCancelListener(this)).create();
			break;
		case 7:
			dialog = dialogFactory
					.createDialog(
							DialogFactory.DIALOG_LOADING_DATA,
							this);
			break;
		case 8:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_SD_CARD,
					this);
			break;
		case 9:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_SD_CHANGE,
					this);
			break;
		case 10:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_UPGRADE_LATER,
					this);
			break;
		case 11:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_UPGRADE_LATER_PENDING,
					this);
			break;
		case 14:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_PREF_CHOICE,
					this, layoutInflater);
			break;
		case 16:
			dialog = dialogFactory
						.createDialog(
								DialogFactory.DIALOG_LOCATING,
								this);
			break;
		case 17:
			int failedCount = failedUploadCount;
			if (failedCount >= 1) {
				dialog = new AlertDialog.Builder(this)
				.setTitle("Retry Failed Uploads?")
				.setMessage(
						"" + failedCount + " of your uploads "
								+ "failed, would you like to turn "
								+ "automatic uploads on and retry the failures?")
				.setPositiveButton("Yes",
						new RetryConfirmListener(this))
				.setNegativeButton("No",
						new RetryCancelListener(this))
				.create();
			}
			break;
		case 18:
			dialog = dialogFactory.createDialog(
					DialogFactory.DIALOG_RETRY_FAILED,
					this,
					failedUploadId,
					failedUploadName);
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        
		// Item ids are 1 search, 2 refresh, 3 add, 6 load, 4 uploads and 7 delete all. Uploads and
		// Delete All sit in their own groups (4 and 7) so onPrepareOptionsMenu can hide them.
		menu.add(Menu.NONE,
				1, 0, "Search")
				.setIcon(R.drawable.ab_search)
				.setActionView(R.layout.collapsible_edittext)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE,
				2, 0, "Refresh")
				.setIcon(R.drawable.ab_refresh)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (allowManualCreation) {
			menu.add(Menu.NONE, 3, 0, "Add")
					.setIcon(R.drawable.ab_new)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// Load appears only when loading is allowed and manual management is on.
		if (prefs.getBoolean(
				ConfigKey.allow_work_order_load.toString(),
				false)
				&& manualWorkOrderMgmt) {
			menu.add(Menu.NONE,
					6, 0, "Load")
					.setIcon(R.drawable.ab_download)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(4, 4, 4, "Uploads")
				.setIcon(R.drawable.ab_upload)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(7, 7, 7, "Delete All")
				.setIcon(R.drawable.ab_discard)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The search item's action view is set above, so setupSearchView can find the edit text
		// inside it.
		MenuItem searchItem = menu.findItem(1);
		setupSearchView(searchItem);

		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closed after super.onDestroy; workOrderList must have been set by setupList.
		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		Cursor cursor = woAdapter.getCursor();
		if (cursor != null) {
			cursor.close();
		}
	}

	// the camera key is consumed, the search key opens the search field
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true with no action for the camera key consumes it.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_SEARCH:
			if (optionsMenu != null) {
				optionsMenu.findItem(1).expandActionView();
			}
			break;
		// catch any that we don't do anything with
		default:
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only search (through super) and Load report the event as handled; the other items act
		// and still return false.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case 1:
				handled = super.onOptionsItemSelected(item);
				break;
			case 2:
				loadLatestWorkOrders();
				break;
			case 3:
				workOrderActions.openCreateWorkOrder((String) null);
				break;
			case 4:
				startActivity(new Intent(this, UploadListActivity.class));
				break;
			case 5:
				workOrderActions.openPreferences();
				break;
			case 6:
				showSupportDialog(19);
				handled = true;
				break;
			case 7:
				showSupportDialog(4);
				break;
			// Home goes back to the login activity, clearing the activities above it, and finishes
			// this one.
			case android.R.id.home:
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				finish();
				
				break;
		default:
			break;
		}

		return handled;
	}

	/**
	 * Always releases the wake lock so it is never held in the background. The refresh task is
	 * parked in UploadService.pendingRefreshTask so the next onResume, possibly in a new instance,
	 * can reattach to it. The activity then stops listening for service status.
	 */
	@Override
	public void onPause() {
		// Release the wakelock
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (refreshTask != null) {
			UploadService.pendingRefreshTask = refreshTask;
		}
		
		try {
			removeDialog(1);
		} catch (IllegalArgumentException iae) {
			// do nothing then
		}

		ServiceStatusReceiver.getInstance(this)
				.removeListener(this);
		super.onPause();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {

		// Dialog 3's text is built from the selection as "<number> <status>", then address1, then
		// address2 only when it is not empty, then city, state and zip; with no selection it reads
		// "No work order selected." using the label.
		String workOrderSummary = "No "
				+ workOrderLabel.toLowerCase(Locale.ENGLISH) + " selected.";
		AlertDialog alertDialog;

		if (selectedWorkOrder != null) {
			workOrderSummary = "" + selectedWorkOrder.workOrderNumber + " "
					+ selectedWorkOrder.status + "\n";
			workOrderSummary += selectedWorkOrder.address1 + "\n";

			if (!TextUtils.isEmpty(selectedWorkOrder.address2)) {
				workOrderSummary += selectedWorkOrder.address2 + "\n";
			}

			workOrderSummary += selectedWorkOrder.city + ", "
					+ selectedWorkOrder.state + " " + selectedWorkOrder.zip;
		}

		switch (id) {
			case 0:
	
				// Generic help dialog
				alertDialog = (AlertDialog) dialog;
	
				alertDialog.setTitle(dialogTitle);
				alertDialog.setMessage(dialogMessage);
				break;
			case 1:
	
				// Progress bar
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog
						.setProgress(progress);
				progressDialog.setMax(progressMax);
				progressDialog
						.setMessage("Refreshing "
								+ workOrderLabel + "s");
				break;
			case 3:
	
				AlertDialog detailsDialog = (AlertDialog) dialog;
	
				detailsDialog.setMessage(workOrderSummary);
				break;
			case 4:
	
				// Dialog 4's title shows the selected order's status, or "Unknown" when none is
				// selected.
				String status = "Unknown";
				if( selectedWorkOrder != null ){
					status = selectedWorkOrder.status; 
				}
				alertDialog = (AlertDialog) dialog;
				alertDialog
						.setTitle(workOrderLabel + " Status: " + status);
				break;
			default:
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Re-expands search when the saved state said it was open.
		if (searchExpanded) {
			menu.findItem(1).expandActionView();
		}
		if (pendingUploadCount > 0) {
			menu.setGroupVisible(4, true);
		} else {

			// If there's no uploads, hide the upload option
			menu.setGroupVisible(4, false);
		}

		if (hasWorkOrders) {
			menu.setGroupVisible(7, true);
		} else {

			// If there are no work orders, hide the 'delete all' option
			menu.setGroupVisible(7, false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs before the menu is prepared, so onPrepareOptionsMenu sees the restored flag.
		searchExpanded = savedInstanceState
				.getBoolean("SEARCH_EXPANDED");
		searchText = savedInstanceState.getString("SEARCH_TEXT");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Requeries only when the adapter's cursor is missing or closed; onStop deactivates rather
	 * than closes it. The status listener is registered before the status request so the reply is
	 * caught. A refresh parked by onPause is taken back before maybeAutoRefresh so a running task
	 * blocks a second refresh. A non-empty search text is applied again at the end.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Make sure the labels are correct
		loadLabels();

		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		Cursor c = woAdapter.getCursor();
		if (c == null || c.isClosed()) {
			Log.d("ExamplesoftWorkOrderPicker", "Changed work order cursor");
			woAdapter.changeCursor(queryWorkOrders());
		} else {
			Log.d("ExamplesoftWorkOrderPicker", "Work order cursor still open & not changed");
		}

		// Any refresh-on-select auto-open from before the pause is cancelled.
		selectedRowId = -1;
		skipAutoOpen = false;

		// Created once per instance as a screen-dim lock; loadLatestWorkOrders and the callbacks
		// acquire and release it.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"ExamplesoftWakeLock");
		}

		if (userInfo == null) {
			userInfo = UserInfo
					.getInstance(getApplicationContext());

			if (userInfo == null) {
				Toast.makeText(getApplicationContext(),
						"Error, cannot find UserInfo", Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}

		ServiceStatusReceiver.getInstance(this).addListener(
				this);
		requestUploadStatusUpdate();

		// find any potential upgrade versions before doing anything else
		checkUpgradeRequired();
		// check failed uploads to see what kind of dialog we're putting up
		checkFailedUploads();

		// Update the pending upload count
		updateUploadCount();

		// Prune the debug log
		DbLogger.pruneLog(getContentResolver());

		refreshTask = UploadService.pendingRefreshTask;
		if (refreshTask != null) {
			// The parked task reports progress and completion to this instance instead of the
			// paused one.
			refreshTask.setListener(this);
		}
		maybeAutoRefresh();

		if( searchEditText != null && !TextUtils.isEmpty(searchEditText.getText().toString())){
			applyFilter(searchEditText.getText().toString());
		}

	}

	/**
	 * Saves the search item's expanded state and text only once the menu and search box exist.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (optionsMenu != null) {
			outState.putBoolean("SEARCH_EXPANDED",
					optionsMenu.findItem(1)
							.isActionViewExpanded());
		}
		if( searchEditText != null ) {
			outState.putString("SEARCH_TEXT", searchEditText.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {

		super.onStop();
		WorkOrderCursorAdapter woAdapter = (WorkOrderCursorAdapter) workOrderList.getAdapter();
		Cursor cursor = woAdapter.getCursor();
		if (cursor != null) {
			// deactivate leaves the cursor unclosed, so onResume's isClosed check keeps it instead
			// of requerying.
			cursor.deactivate();
		}
	}
}
