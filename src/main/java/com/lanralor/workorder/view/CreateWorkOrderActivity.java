/*
 * Runs the screen that creates a new work order or edits an existing one. The mode depends on
 * whether the launching intent carries a work order number in its business-data bundle. onCreate
 * reads preferences and wires the ID, service and address widgets; in edit mode it fills them from
 * the stored work order and its service rows. Address lookups show a progress dialog, start a
 * background task and return through onAddressesFound, which fills the fields or offers a list of
 * choices. saveWorkOrder cleans the form, writes the work order and its new services through the
 * content resolver, and starts geocoding when coordinates are unknown. All dialogs share the
 * fragment tag "dialog", and two flags carry pending show or remove steps across a saved instance
 * state.
 */
package com.lanralor.workorder.view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.tasks.AddressListener;
import com.lanralor.mobile.tasks.BooleanListener;
import com.lanralor.mobile.tasks.GeocodeTask;
import com.lanralor.mobile.tasks.AddressLookupTask;
import com.lanralor.mobile.tasks.ReverseGeocodeTask;
import com.lanralor.mobile.util.Pluralizer;
import com.lanralor.mobile.util.StateCodes;
import com.lanralor.mobile.view.WorkOrderMapActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the listener for its own address tasks through onAddressesFound and for boolean task
 * results through onResult; both begin by dismissing the tagged dialog.
 */
public class CreateWorkOrderActivity extends SherlockFragmentActivity implements AddressListener, BooleanListener {
 
	private SharedPreferences prefs;
	private String woLabel;
	String serviceLabel;
	/**
	 * Service names shown on the form, in insertion order; addService compares names ignoring case
	 * before adding, so names added through it hold no case-insensitive duplicates.
	 */
	private LinkedHashSet services;
	/**
	 * Names taken off the form during this session; in edit mode saveWorkOrder deletes their
	 * service rows, and addService drops a name from here when it is added back.
	 */
	private ArrayList removedServices;
	/**
	 * One string per candidate Address, its lines joined by newlines, shown by dialog 5.
	 */
	private String[] addressLines;
	/**
	 * Id of the dialog last requested, which onResume shows again when showDialogOnResume is set.
	 */
	private int dialogType;
	/**
	 * Set when removing the dialog threw IllegalStateException; onResume retries the removal and
	 * clears the flag, and the flag is kept through the saved instance state.
	 */
	private boolean removeDialogOnResume;

	/**
	 * Restored from the saved instance state; when set, onResume shows dialogType again and clears
	 * it.
	 */
	private boolean showDialogOnResume;
	private LanralorController controller;
	private AddressSelectionCallback dialogListener;
	private ScrollView scrollView;
	EditText workOrderIdText;
	EditText addressNumText;
	private EditText streetText;
	private EditText address2Text;
	private EditText cityText;
	private EditText stateText;
	private EditText zipText;
	
	AutoCompleteTextView serviceNameText;
	private Button autoGenerateButton;
	private Button findAddressButton;
	private Button saveButton;
	private Button addressDownButton;
	private Button addressUpButton;

	private TextView servicesLabelView;
	private Button addServiceButton;
	private ViewGroup servicesLayout;
	private Button serviceListButton;
	
	/**
	 * Upper bound on candidates asked of AddressLookupTask.
	 */
	private final int maxResults = 5;
	private Boolean autoPopulate = false;
	private Boolean customerLoaded = false;
	WorkOrder loadedWorkOrder = null;
	private String workOrderNumber = null;
	private Boolean editMode = false;
	private UserInfo currentUser = null;
	
	 
	/**
	 * FA_SINGLE marks a lookup from the device location whose first result is used; FA_LIST lets
	 * several results be offered. onAddressesFound resets it to FA_NONE after each result.
	 */
	private FindAddressMode lookupMode = FindAddressMode.FA_NONE;
	private Location currentLocation = null;
	List addresses;
	/**
	 * -1 marks an unknown coordinate; fillAddressFields sets both only when the chosen Address has
	 * both, and saveWorkOrder checks them to choose between storing coordinates and geocoding.
	 */
	private double latitude = -1;
	private double longitude = -1;
	
	 
	public CreateWorkOrderActivity () {
		
	}
	
	/**
	 * Labels default to "Work Order" and "Service" when unset; this runs in onCreate before the
	 * labels are used in titles and hints, and again in each onResume.
	 */
	private void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		woLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");
		serviceLabel = prefs.getString(ConfigKey.service_label.toString(), "Service");
		autoPopulate = prefs.getBoolean("autoPopulate", false);
	}
	 

	/**
	 * Replaces whatever dialog holds the "dialog" tag with the one for the id: 1 invalid
	 * characters, 2 progress, 4 lookup failed, 5 address list, 6 unknown location. Any other id
	 * only removes the old dialog. If the removal commit throws IllegalStateException, removal is
	 * deferred to onResume, but the new dialog is still shown.
	 */
	private void showDialogFragment(int id)  {
        DialogFragment newFragment = null;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");

        // Recorded first so onResume can show the same dialog again.
        dialogType = id;
        
        try {
			if (prev != null) { 
				ft.remove(prev);
			} 
			ft.commit();
        } catch (IllegalStateException e) {
        	removeDialogOnResume = true;
        }
		
        switch (id) {
        case 1:
        	newFragment = MessageDialogFragment.newInstance(1, "Use only letters, " + 
        			"numbers, dashes, underscores, and periods.\n\n" + 
        			"All invalid characters have been replaced with underscores.\n" + 
        			"Please review the changes and try again.", "Invalid Characters", dialogListener);
        	break;
        case 2:
        	newFragment = ProgressDialogFragment.newInstance("Locating address...", null, true);
        	break;
        case 4:
        	newFragment = MessageDialogFragment.newInstance(4, 
        			"Please make sure your device is connected to the Internet. \n" +
        			"If you supplied an address, it may not exist on Google Maps.",
        			"Address Lookup Failed", dialogListener);
        	break;
        case 5:
        	// Reads addressLines, so showAddressChoices fills it before asking for id 5.
        	newFragment = MessageDialogFragment.newListInstance(5, addressLines, dialogListener);
        	break;
        case 6:
        	newFragment = MessageDialogFragment.newConfirmInstance(6, "Please make sure location access is turned on.", 
        			"Unknown Location", "Improve Location", "OK", dialogListener);
        	break;
        }
        
        if (newFragment != null) {
        	newFragment.show(fm, "dialog");
        }
        
	}
	
	/**
	 * Copies a geocoder Address into the form: the first address line is split into number, street
	 * and second line, and the admin area is turned into a state code. Address 2 is cleared first
	 * so an old value does not stay when the new first line has no second line. A null address
	 * changes nothing.
	 */
	void fillAddressFields(Address address) {
		
		if (address != null) {
			address2Text.getText().clear();
			splitAddress(address.getAddressLine(0));
			cityText.setText(address.getLocality());
			stateText.setText(StateCodes.getStateCode(address.getAdminArea()));
			zipText.setText(address.getPostalCode());
			
			if (address.hasLatitude() && address.hasLongitude()) {
				latitude = address.getLatitude();
				longitude = address.getLongitude();
			}
		}
		
	}

	/**
	 * Takes a service button whose tag is the cleaned service name. The name is matched to the set
	 * ignoring case, and a match moves it from services to removedServices. The button is taken
	 * off its parent even when no match is found, and a button with an empty tag is left
	 * untouched.
	 */
	void removeServiceView(View view) {
		String name = (String)view.getTag();
		if (!name.equals("")) {
			// remove the text from the service list
			String serviceName = "";
			// When several entries match ignoring case, the last one wins; removal waits until
			// after the loop, because changing the set during the for-each would throw
			// ConcurrentModificationException.
			for (String service : (LinkedHashSet<String>)services) {
				if (service.equalsIgnoreCase(name)) {
					serviceName = service;
				}
			}
			
			if (!serviceName.equals("")) {
				services.remove(serviceName);
				removedServices.add(serviceName);
			}
			
			ViewGroup layout = (ViewGroup)view.getParent();
			if (null != layout) {
				layout.removeView(view);
			}
			 
		}
	}
	
	/**
	 * Fills the form from the stored work order with the address read-only: fields are disabled
	 * and the lookup and number step buttons hidden, so only services can change in edit mode. A
	 * null number or a missing row leaves the form as it is.
	 */
	private void loadWorkOrder(String workOrderNumber) {
		
		if (workOrderNumber != null) {
			
			WorkOrder workOrder = controller.findWorkOrder(workOrderNumber);
			if (workOrder != null) {
				workOrderIdText.setText(workOrder.workOrderNumber);
				addressNumText.setEnabled(false);
				streetText.setEnabled(false);
				address2Text.setEnabled(false);
				cityText.setEnabled(false);
				stateText.setEnabled(false);
				zipText.setEnabled(false);
				findAddressButton.setVisibility(View.GONE);
				addressDownButton.setVisibility(View.GONE);
				addressUpButton.setVisibility(View.GONE);
				
				TextView addrLabel = (TextView)findViewById(ResourceIds.tuneAddrLabel);
				addrLabel.setVisibility(View.GONE);
				
				// Splits address1 back into number and street; when no number comes out, the
				// number field is hidden and the street field widened to the full row.
				splitAddress(workOrder.address1);
				if (TextUtils.isEmpty(addressNumText.getText().toString())) {
					addressNumText.setVisibility(View.GONE);
					ViewGroup.LayoutParams layoutParams = streetText.getLayoutParams();
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					streetText.setLayoutParams(layoutParams);
				}
				
				if (TextUtils.isEmpty(workOrder.address2)) {
					address2Text.setVisibility(View.GONE);
				}
				else {
					address2Text.setText(workOrder.address2);
				}
				
				cityText.setText(workOrder.city);
				stateText.setText(workOrder.state);
				zipText.setText(workOrder.zip);
				
			}
		}
		
	}
 

	/**
	 * After a lookup, an empty ID field gets a timestamp ID in MMdd-HHmmss form, and a failed
	 * lookup then shows dialog 4.
	 */
	private void onAddressLookupDone(boolean filled) {
		if (TextUtils.isEmpty(workOrderIdText.getText())) 
		{
			fillTimestampId();
		}
		if (!filled) {
			showDialogFragment(4);
		}
	} 
	
	/**
	 * Wires the ID field, the generate button and the save button, labelled with the configured
	 * work order label; in edit mode the ID is locked and generation hidden so the saved number
	 * cannot change. It also builds dialogListener and hands it to a message dialog that survived
	 * recreation, so its clicks reach this activity instance.
	 */
	private void initButtons() {
		workOrderIdText = (EditText)findViewById(ResourceIds.workOrderIDTxt);
		workOrderIdText.setHint(woLabel + " ID");
		autoGenerateButton = (Button) findViewById(ResourceIds.autoGenerateBtn);
		autoGenerateButton.setText("Generate " + woLabel + " ID");
		autoGenerateButton.setOnClickListener(new GenerateIdClickListener(this));

		saveButton = (Button) findViewById(ResourceIds.saveWOBtn);
		if (editMode) {
			saveButton.setText("Save " + woLabel);
			workOrderIdText.setEnabled(false);
			autoGenerateButton.setVisibility(View.GONE);
		}
		else {
			saveButton.setText("Create " + woLabel);
		}
		saveButton.setOnClickListener(new SaveWorkOrderClickListener(this));
		
		dialogListener = new AddressSelectionCallback(this);
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment msgFragment = (MessageDialogFragment) fm.findFragmentByTag("dialog");

        if (msgFragment != null)
        	msgFragment.setListener(dialogListener);
	}

	

	/**
	 * Splits a one-string address into number, street and second line; curAddress must not be
	 * null. The first whitespace-separated token counts as a number when its characters before any
	 * dash are all digits: "12-4 Main St" gives number "12" and street "Main St", while "Main St"
	 * keeps its whole text as the street. The rest is then split at the first newline into street
	 * and address 2. Fields are only set here, never cleared.
	 */
	private void splitAddress(String curAddress) {
		
		String[] splitStr = curAddress.split("\\s", 2);
		int addrNo = 0;
		if (splitStr.length > 1) {
			Matcher dashMatch = Pattern.compile("-").matcher(splitStr[0]);
			if (dashMatch.find()) {
				addrNo = dashMatch.start();
			}
			else {
				addrNo = splitStr[0].length();
			}
		}

		// addrNo stays 0 for a one-token address or a token starting with a dash, so no number is
		// taken.
		if (addrNo > 0 && TextUtils.isDigitsOnly(splitStr[0].substring(0, addrNo))) {
			addressNumText.setText(splitStr[0].substring(0, addrNo));
			curAddress = splitStr[1];
		}
		splitStr = curAddress.split("\\n", 2);

		if (splitStr.length > 1) {
			streetText.setText(splitStr[0]);
			address2Text.setText(splitStr[1]);
		}
		else {
			streetText.setText(curAddress);
		}
		
	} 

	/**
	 * Validates the form and writes it, returning the work order re-read by number, or null when
	 * nothing was saved. Null comes back for an empty number, a number already used while
	 * creating, no services, any field changed by cleaning, or an empty street, city, state or
	 * zip. A null argument means the ID field text is used. Cleaning rewrites the fields and shows
	 * dialog 1 so the user sees the changes before saving again.
	 */
	final WorkOrder saveWorkOrder(String woNum) {
		
		WorkOrder workOrder = null;
		
		if (woNum == null) {
			woNum = workOrderIdText.getText().toString();
		}
		
		if (woNum.equals("")) {
			workOrder = null;
		}
		else {
			// cut as the stored number is, so every lookup below matches the row
			if (woNum.length() > 30)
				woNum = woNum.substring(0, 30);

			// While creating, an existing row with this number stops the save; in edit mode the
			// row is expected and gets updated.
			WorkOrder existingWorkOrder = controller.findWorkOrder(woNum);
			if (existingWorkOrder == null || editMode) {

				boolean dataModified = false;
				// Example: "WO 12/3" becomes "WO_12_3". The field shows the replaced value.
				String newWoNum = woNum.replaceAll("[^0-9a-zA-Z\\_\\-]", "_");
				if (!woNum.equals(newWoNum)) {
					dataModified = true;
					workOrderIdText.setText(newWoNum);
				}

				if (newWoNum.length() > 30)
					newWoNum = newWoNum.substring(0, 30);

				/*  Make sure one service has been added to this work order */

				if (serviceNameText.getText().length() > 0) {
					// Text still in the service field counts as a pending service and is added
					// before the at-least-one check.
					addService(serviceNameText.getText().toString());
					serviceNameText.getText().clear();
				}
				if (services == null || services.size() < 1) {
					workOrder = null;
				}
				else {                                            
					String addressLine = streetText.getText().toString().trim();
					// Street keeps letters, digits, _, -, ., whitespace and #; the check compares
					// with the untrimmed text, so leading or trailing spaces alone count as a
					// change and block the save.
					String fixedAddress = addressLine.replaceAll("[^0-9a-zA-Z\\_\\-\\.\\s#]", "_");
					if (!streetText.getText().toString().equals(fixedAddress)) {
						dataModified = true;
						streetText.setText(fixedAddress);
					}

					addressLine = cityText.getText().toString().trim();
					// City allows letters, dashes and whitespace; "St 2" becomes "St _" and is
					// reported as a change.
					fixedAddress = addressLine.replaceAll("[^a-zA-Z\\-\\s]", "_");
					if (!cityText.getText().toString().equals(fixedAddress)) {
						dataModified = true;
						cityText.setText(fixedAddress);
					}

					// State is upper-cased and stripped of non-letters, so "ca" is rewritten to
					// "CA" and reported as a change.
					addressLine = stateText.getText().toString().trim().toUpperCase(Locale.US);
					fixedAddress = addressLine.replaceAll("[^A-Z]", "");
					if (!stateText.getText().toString().equals(fixedAddress)) {
						dataModified = true;
						stateText.setText(fixedAddress);
					}

					addressLine = zipText.getText().toString().trim().toUpperCase(Locale.US);
					// Zip keeps digits and dashes only: "12345 6789" becomes "123456789".
					fixedAddress = addressLine.replaceAll("[^0-9\\-]", "");
					if (!zipText.getText().toString().equals(fixedAddress)) {
						dataModified = true;
						zipText.setText(fixedAddress);
					}

					if (dataModified) {
						showDialogFragment(1);
						workOrder = null;
					}
					else {

						if (TextUtils.isEmpty(streetText.getText().toString()) || TextUtils.isEmpty(cityText.getText().toString()) ||
								TextUtils.isEmpty(stateText.getText().toString()) || TextUtils.isEmpty(zipText.getText().toString())) {
							workOrder = null;
						}
						else {
					 		
							// Create a new map of values, with where the key is the column name
							ContentValues values = new ContentValues();

							// address1 joins number and street, the form splitAddress takes apart
							// on load.
							values.put("address1", buildStreetAddress());
							values.put("address2", address2Text.getText().toString());
							values.put("city", cityText.getText().toString());
							values.put("state", stateText.getText().toString());
							values.put("zip", zipText.getText().toString());

							 
							// The coordinates start at -1, which means unknown. They are written
							// only when both are known.
							if (latitude != -1 && longitude != -1) {
								values.put("gpsLatitude", latitude);
								values.put("gpsLongitude", longitude);
							}
							
							String workOrderId = "";
							// Editing keeps the stored workOrderId; a new work order uses the
							// cleaned number as its ID as well.
							if (existingWorkOrder != null && editMode) {
								workOrderId = existingWorkOrder.workOrderId;
								values.put("workOrderId", workOrderId);
							}
							else {
								values.put("workOrderId", newWoNum);
								workOrderId = newWoNum;
							}
							values.put("workOrderNumber", newWoNum);
							values.put("owningUser", currentUser.userName);

							// Create a set of our list of services so we can compare them 
							// to what is currently in the database.  
							ContentResolver cr = getContentResolver();
							HashSet<String> existingServices = new HashSet<String>();
							// Services already stored under this number; only names missing from
							// this set are inserted, compared case-sensitively.
							Cursor cs = cr.query(ServiceProvider.contentUri, new String[]{"serviceName"}, 
									"workOrderNumber=?", new String[] {woNum}, null);
							if (cs.moveToFirst()) {

								do {
									existingServices.add(cs.getString(0));
								}
								while (cs.moveToNext());
							}
							cs.close();

							// Now get the values from the form
							String serviceSearchValues = "";
							for (String service : (LinkedHashSet<String>)services) {
								
								// serviceId is the name with characters other than letters,
								// digits, _ and - replaced by _, so spaces become _.
								String serviceId = service.replaceAll("[^0-9a-zA-Z\\_\\-]", "_");
								
								if (serviceSearchValues.length() > 0) {
									serviceSearchValues += ", ";
								}
								// serviceSearch becomes a comma-separated upper-case list;
								// services "Mow" and "Trim" give "MOW, TRIM".
								serviceSearchValues += service.toUpperCase(Locale.US);
								
								
								if (!existingServices.contains(service)) {
									ContentValues serviceValues = new ContentValues();
									serviceValues.put("workOrderId", workOrderId);
									serviceValues.put("workOrderNumber", newWoNum);
									serviceValues.put("serviceId", serviceId);
									serviceValues.put("serviceName", service);
									serviceValues.put("status", "Ad Hoc");
									cr.insert(ServiceProvider.contentUri, serviceValues);
								}
								
							}

							// New orders start with status "Ad Hoc" and due date 0; edits leave
							// both columns as stored.
							if (!editMode) {
								values.put("status", "Ad Hoc");
								values.put("dueDate", 0);
							}
							
							values.put("serviceSearch", serviceSearchValues);
							
							Uri woUri = null;
							if (existingWorkOrder != null && editMode) {
								cr.update(WorkOrderProvider.contentUri, values, "workOrderNumber=?", new String[] {woNum});
								
								/*  Now remove any services that the user removed */

								if (!removedServices.isEmpty()) {
									Iterator iter = removedServices.iterator();
									while (iter.hasNext()) {
										String serviceToDelete = (String)iter.next();
										String[] args = {serviceToDelete, workOrderNumber};
										cr.delete(ServiceProvider.contentUri, "serviceName=? AND workOrderNumber=?", args);
									}
								}
								
								// For an edited row the URI is its id appended to the provider
								// URI; for a new row it is the URI that insert returned.
								woUri = Uri.withAppendedPath(WorkOrderProvider.contentUri, Integer.toString(existingWorkOrder.id)); 
								
							}
							else {
								woUri = cr.insert(WorkOrderProvider.contentUri, values);
							}


							// When either coordinate is unknown, the saved row is geocoded in the
							// background. The task gets the full address and the row's URI.
							if (latitude == -1 || longitude == -1) {
								showDialogFragment(2);
								GeocodeTask task = new GeocodeTask(getBaseContext(), this);
								task.execute(new String[] {buildFullAddress(), woUri.toString()});
							}
							
							// Re-read by number, so the caller gets the stored row rather than the
							// form values.
							workOrder = controller.findWorkOrder(woNum);
							
							return workOrder;
							
						}
					}
				}
			}
			else {
				workOrder = null;
			}
		}
		
		return workOrder;
		
	}
	
	/**
	 * Creates the service collections and wires the name field and its buttons; in edit mode the
	 * stored services become removable buttons. The collections, serviceNameText and
	 * servicesLayout are set before loadServices, since addService uses all of them.
	 */
	private void initServices() {

		services = new LinkedHashSet();
		removedServices = new ArrayList();
		
		servicesLabelView = (TextView)findViewById(ResourceIds.servicesLabel);
		servicesLabelView.setText(Pluralizer.pluralize(serviceLabel));
		
		serviceNameText = (AutoCompleteTextView)findViewById(ResourceIds.serviceNameTxt);
		serviceNameText.setHint(serviceLabel + " Name");

		addServiceButton = (Button)findViewById(ResourceIds.addServiceBtn);
		addServiceButton.setOnClickListener(new ServiceNameSubmitClickListener(this));

		serviceListButton = (Button)findViewById(ResourceIds.svcListBtn);
		serviceListButton.setOnClickListener(new ServiceNamePickerClickListener(this));
		 
		servicesLayout = (ViewGroup)findViewById(ResourceIds.servicesLayout);
		
		/* If we are editing the work order, let's just show the services
		 * that have already been assigned to this work order.
		 */
		if (editMode) {
			loadServices(workOrderNumber);
		}
		 
	}

	/**
	 * Binds the address fields and wires the find-address and number step buttons; loadWorkOrder
	 * runs after this, since it fills these fields.
	 */
	private void initAddressFields() {

		/* Prepare work order address fields */

		addressNumText = (EditText)findViewById(ResourceIds.addrNum);
		streetText = (EditText)findViewById(ResourceIds.addrStreet);
		address2Text = (EditText)findViewById(ResourceIds.addr2);
		cityText = (EditText)findViewById(ResourceIds.addrCity);
		stateText = (EditText)findViewById(ResourceIds.addrState);
		zipText = (EditText)findViewById(ResourceIds.addrZip);

		findAddressButton = (Button) findViewById(ResourceIds.woFindAddressBtn);
		findAddressButton.setOnClickListener(new FindAddressClickListener(this));
		
		addressUpButton = (Button)findViewById(ResourceIds.btnAddrUp);
		addressUpButton.setOnClickListener(new IncrementClickListener(this));
		addressDownButton = (Button)findViewById(ResourceIds.btnAddrDown);
		addressDownButton.setOnClickListener(new DecrementClickListener(this));
		
		if (editMode) {
		}
		
	}
	
	/**
	 * Adds each non-empty stored name for the number through addService, so stored names get the
	 * same cleaning, truncation and duplicate check as typed ones.
	 */
	private void loadServices(String workOrderNumber) {
		ContentResolver cr = getContentResolver();
		Cursor cs = cr.query(ServiceProvider.contentUri, new String[]{"serviceName"}, 
				"workOrderNumber=?", new String[] {workOrderNumber}, null);

		if (cs != null) {
			if (cs.moveToFirst()) {
								
				do {
					String serviceName = cs.getString(0);
					if (!TextUtils.isEmpty(serviceName)) {
						addService(serviceName);
					}
				}
				while (cs.moveToNext());
			}
			cs.close();
		}
		
	}
	

	

	
	final void fillTimestampId() {
		// Locale.US keeps ASCII digits, which pass the ID character check in saveWorkOrder.
		SimpleDateFormat df = new SimpleDateFormat("MMdd-HHmmss", Locale.US);
		String timestampId = df.format(new Date(System.currentTimeMillis()));
		
		workOrderIdText.setText(timestampId);
	}

	/**
	 * Cleans a name by turning characters other than letters, digits, _, - and space into _ and
	 * cutting it to 30 characters, so "A/C Check" becomes "A_C Check". A name that matches an
	 * existing one ignoring case is rejected with a toast; otherwise a removable button tagged
	 * with the cleaned name is added. An empty string is ignored.
	 */
	final void addService(String service) {

		if (!service.equals("")) {
			String cleanService = service.replaceAll("[^0-9a-zA-Z\\_\\- ]", "_");
			if (cleanService.length() > 30)
				cleanService = cleanService.substring(0, 30);
			
			boolean found = false;
			for (Object s : this.services) { 
				if (((String)s).equalsIgnoreCase(cleanService)) {
					found = true;
					break;
				}
			}
			if (found) {
				Toast.makeText(this, serviceLabel + " values must be unique.  " + 
						"You have already added \"" + service + "\".", Toast.LENGTH_LONG).show();
			}
			else {
				Button button = new Button(this);
				button.setText(cleanService);
				button.setTag(cleanService);
				button.setOnClickListener(new RemoveServiceClickListener(this));
				button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(Drawables.ic_menu_close_clear_cancel), null, null, null);
				button.setEnabled(true);
				servicesLayout.addView(button);

				services.add(cleanService);
				// added again after a removal, its row must not be deleted on save
				removedServices.remove(cleanService);
				serviceNameText.setText("");
				// Scrolls 200 pixels down to bring the new button into view.
				scrollView.scrollBy(0,200);
			}

		}
	}

	/**
	 * Shows the progress dialog and picks a lookup. When street, city, state and zip are all
	 * empty, it reverse-geocodes the device location and later fills the first result, or shows
	 * dialog 6 when no location is known. Otherwise it geocodes the typed address for up to
	 * maxResults candidates. Results arrive in onAddressesFound.
	 */
	final void findAddress() {

		showDialogFragment(2);
		lookupMode = FindAddressMode.FA_LIST;
		this.currentLocation = CertifiedLocationManager.getInstance(getApplicationContext()).getCurrentLocation();
		
		if (this.currentLocation != null) {
			Log.d("LanralorCreateWorkOrder", "current loc: " + this.currentLocation.getLatitude() + 
					"/" + this.currentLocation.getLongitude());
		}
		
		if (TextUtils.isEmpty(streetText.getText().toString()) && 
				TextUtils.isEmpty(cityText.getText().toString()) && 
				TextUtils.isEmpty(stateText.getText().toString()) && 
				TextUtils.isEmpty(zipText.getText().toString())) {
			if (this.currentLocation != null) {
				lookupMode = FindAddressMode.FA_SINGLE;
				ReverseGeocodeTask task = new ReverseGeocodeTask(this, this.currentLocation, this);
				task.execute(new String[] {});
			}
			else {
				dismissDialog();
				showDialogFragment(6);
				
			}
		}
		else {
			lookupMode = FindAddressMode.FA_LIST;
			AddressLookupTask task = new AddressLookupTask(this, maxResults, this);
			task.execute(new String[] {buildFullAddress()});
		}

	}
	
	/**
	 * Joins the fields as street, an optional newline and address 2, then " city, state zip";
	 * number 12, street Main St, city Springfield, state IL and zip 62701 give "12 Main St
	 * Springfield, IL 62701". Empty fields still leave the separators, so the result is never an
	 * empty string.
	 */
	private String buildFullAddress() {
		String address2 = address2Text.getText().toString().trim();
		String city = cityText.getText().toString().trim();
		String state = stateText.getText().toString().trim();
		String zip = zipText.getText().toString().trim();
		StringBuilder fullAddress = new StringBuilder();
		String streetAddress = buildStreetAddress();
		fullAddress.append(streetAddress);
		if (!TextUtils.isEmpty(address2)) {
			fullAddress.append("\n");
			fullAddress.append(address2);
		}
		fullAddress.append(" ");

		fullAddress.append(city);
		fullAddress.append(", ");
		fullAddress.append(state);
		fullAddress.append(" ");
		fullAddress.append(zip);
		return fullAddress.toString();

	}
	
	/**
	 * Number and street joined by one space, or just the street when the number is empty.
	 */
	private String buildStreetAddress() {
		String addrNum = addressNumText.getText().toString().trim();
		String street = streetText.getText().toString().trim();
		StringBuilder streetAddress = new StringBuilder();
		if (!TextUtils.isEmpty(addrNum)) {
			streetAddress.append(addrNum);
			streetAddress.append(" ");
		}
		streetAddress.append(street);
		return streetAddress.toString();
	}
	
	/**
	 * Opens WorkOrderMapActivity with the full address and, when a last known location exists, its
	 * latitude, longitude and accuracy as extras.
	 */
	final void openMap() {
		Location currentLocation = CertifiedLocationManager.getInstance(getApplicationContext()).fetchLastKnownLocation();
		String fullAddress = buildFullAddress();
		Intent intent = new Intent(this, WorkOrderMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (TextUtils.isEmpty(fullAddress)) {
			intent.putExtra("ADDRESS", "");
		}
		else {
			intent.putExtra("ADDRESS", fullAddress);
		}
		
		if (currentLocation != null) {
			intent.putExtra("WO_GPS_LAT", currentLocation.getLatitude());
			intent.putExtra("WO_GPS_LNG", currentLocation.getLongitude());
			intent.putExtra("GPS_ACCURACY", currentLocation.getAccuracy());
		}
		startActivity(intent);
	}
	
	/**
	 * Turns each Address from the last list lookup into one string, its lines joined by newlines,
	 * so index i of addressLines matches index i of addresses.
	 */
	private void showAddressChoices() {
		addressLines = new String[addresses.size()];
		for (int i = 0; i < addresses.size(); i++) {
			StringBuilder addr = new StringBuilder();
			Address workingAddr = (Address)addresses.get(i);
			for (int j = 0; j <= workingAddr.getMaxAddressLineIndex(); j++) {
				if (j > 0) {
					addr.append("\n");
				}
				addr.append(workingAddr.getAddressLine(j));
			}

			addressLines[i] = addr.toString();
		}

		showDialogFragment(5);

	}

	/**
	 * Removes the fragment tagged "dialog", if any; a commit refused with IllegalStateException is
	 * retried in onResume.
	 */
	private void dismissDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment prev = (DialogFragment) fm.findFragmentByTag("dialog");

        if (prev != null) {
			try {
	        	FragmentTransaction ft = fm.beginTransaction();
	        	ft.remove(prev);
	        	ft.commit();
			} catch (IllegalStateException e) {
				removeDialogOnResume = true;
			}
		}
	}


	@Override
	public void onResult(Boolean result) {
		dismissDialog();
		if (customerLoaded) {
			loadedWorkOrder = controller.findWorkOrder(loadedWorkOrder.workOrderNumber);
		}
	}


	@Override
	public void onAddressesFound(List addresses) {
		dismissDialog();
		
		if (addresses != null && addresses.size() != 0) {
			if (lookupMode == FindAddressMode.FA_SINGLE || addresses.size() == 1) {
				if (addresses.size() > 0) {
					fillAddressFields((Address)addresses.get(0));
					onAddressLookupDone(true);
				}
				else {
					onAddressLookupDone(false);
				}
			} 
			else if (lookupMode == FindAddressMode.FA_LIST) {
				// Kept so showAddressChoices can read it.
				this.addresses = addresses;
				this.showAddressChoices();
				
			}
			lookupMode = FindAddressMode.FA_NONE;
		}
		else {
			onAddressLookupDone(false);
			lookupMode = FindAddressMode.FA_NONE;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1)
			finish();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		if (extras != null) {
			Bundle businessData = extras.getBundle("BUSINESS_DATA");
			if (businessData != null) {
				workOrderNumber = businessData.getString("WORK_ORDER_NUMBER");
				// A number in the business data switches the screen to editing that work order.
				editMode = (workOrderNumber != null);
			}
		}
		
		loadPreferences();
		
		controller = new LanralorController(getBaseContext());
		currentUser = UserInfo.getInstance(getApplicationContext());
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		if (editMode) {
			actionBar.setTitle("Edit " + woLabel);
		}
		else {
			actionBar.setTitle("New " + woLabel);
		}

		setContentView(ResourceLayouts.create_work_order);

		scrollView = (ScrollView)findViewById(ResourceIds.scrollview);
		
		initButtons();
		initServices();
		initAddressFields();

		
		if (editMode) {
			loadWorkOrder(workOrderNumber);
		}
		else if (autoPopulate) {
		}

			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            Intent intent = new Intent(this, WorkOrderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
 		return true;
		}
		
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CertifiedLocationManager.getInstance(getApplicationContext()).stop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		showDialogOnResume = savedInstanceState.getBoolean("SHOW_DIALOG_ON_RESUME");
		removeDialogOnResume = savedInstanceState.getBoolean("REMOVE_DIALOG_ON_RESUME");
	}
	 

	@Override
	protected void onResume() {
		super.onResume();
		
		if (showDialogOnResume) {
			showDialogOnResume = false;
			showDialogFragment (dialogType);
		}
		
		if (removeDialogOnResume) {
			dismissDialog();
			removeDialogOnResume = false;
		}
		CertifiedLocationManager.getInstance(getApplicationContext()).start();
		if (controller == null) {
			controller = new LanralorController(getBaseContext());
		}
		loadPreferences();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("REMOVE_DIALOG_ON_RESUME", removeDialogOnResume);
		outState.putBoolean("SHOW_DIALOG_ON_RESUME", showDialogOnResume);
		super.onSaveInstanceState(outState);
	}

}
