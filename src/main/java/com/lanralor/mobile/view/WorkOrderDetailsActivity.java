/*
 * Shows the details of one work order: its number, status, address and info, a map with the
 * device's distance to the site, and one button per service that opens picture or survey capture.
 * onCreate loads the order named by the launching intent and wires up the views, the map fragment
 * and the listeners. Each onResume restarts the certified location service, rebuilds the service
 * buttons from the service and upload providers, and sets the mark-complete button's visibility.
 * When the order has no coordinates and the server is connected, onResume also starts a geocode
 * task, which reports back through onResult. Location callbacks rewrite the distance line, and the
 * options menu groups are shown or hidden from work order fields, preferences and stored picture
 * uploads.
 */
package com.lanralor.mobile.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.fragment.WorkOrderMapFragment;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LocationCallback;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.tasks.BooleanListener;
import com.lanralor.mobile.tasks.GeocodeTask;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.UnitConverter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Displays details for a provided work order number passed through the
 * associated intent.
 */
public class WorkOrderDetailsActivity extends SherlockFragmentActivity implements BooleanListener, LocationCallback {
    /**
     * Last non-null fix from the location service; updateLocation keeps the previous value when
     * the service returns null, so the distance keeps using the older fix.
     */
    private Location currentLocation = null;
    private CertifiedLocationManager locationService = null;
    private TextView numberText;
    private TextView statusText;
    private TextView addressText;
    private TextView mapInfoText;
    private TextView infoText;
    private WorkOrderMapFragment mapFragment = null;
    private SharedPreferences preferences = null;
    /**
     * These defaults are replaced from preferences by loadLabels in onCreate and again on every
     * onResume; they feed titles, toasts and dialog text.
     */
    private String workOrderLabel = "Work Order";
    private String serviceLabel = "Service";
    private String markCompleteLabel = "Mark Complete";
    /**
     * Taken from the intent's WO_CERT_RANGE extra, or 0 when that extra is absent; it becomes the
     * accuracy of the map target and is copied into the map intent.
     */
    private float certRange = 0.0f;
    private Button markCompleteButton;
    private ViewGroup servicesGroup;
    /**
     * Holds service names in the same order as the buttons built by populateServices, so a name's
     * list position is the service index that startCamera passes on.
     */
    private ArrayList serviceNames;
    private WorkOrderDialogListener dialogListener;
    Intent mapIntent;
    String workOrderNumber = "";
    WorkOrder workOrder = null;
    LanralorController controller = null;
    /**
     * Set by onCreateOptionsMenu and null until the menu first exists, which is why
     * updateUploadsMenu checks it before use.
     */
    private Menu optionsMenu;
    private DialogFactory dialogManager = null;
    /**
     * Set by updateUploadsMenu when a picture upload exists for this order; drives menu group 1,
     * View Photos.
     */
    private boolean hasUploads = false; 
    /**
     * Cleared in onCreate when the status neither ends with "Ad Hoc" nor equals "New"; controls
     * whether the Edit group is shown.
     */
    private boolean canEdit = true;

    /**
     * Builds a target Location from the stored string coordinates, with certRange as its accuracy
     * and the formatted address in an "address" extra, and gives it to the map fragment. Nothing
     * happens when either coordinate is null.
     */
    private void updateMapLocation() {
        if (workOrder.latitude != null && workOrder.longitude != null) {
            Location workLocation = new Location("");
            workLocation.setAccuracy(certRange);
            workLocation.setLatitude(Float.parseFloat(workOrder.latitude));
            workLocation.setLongitude(Float.parseFloat(workOrder.longitude));

            Bundle extras = new Bundle();
            extras.putString("address", workOrder.formatAddress());
            workLocation.setExtras(extras);

            mapFragment.setTargetLocation(workLocation);
        }
    }

    /**
     * Removes any fragment tagged "dialog" in its own committed transaction, then shows the new
     * confirm dialog under the same tag. Id 0 asks to delete the order and id 1 asks to mark its
     * pictures complete; any other id shows nothing. The answer goes to dialogListener together
     * with the id.
     */
    void showConfirmDialog(int dialogId) {
        DialogFragment newFragment = null;

        // Create and show the dialog.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        // The label is read from preferences again here, so the text follows the current setting.
        // For example, with the default label and order 1234 the message is "Do you want to delete
        // work order 1234?".
        String woLabel = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext()).
                getString(ConfigKey.wo_label.toString(), "Work Order");

        switch (dialogId) {
            case 0:
                String woNumber = workOrder.workOrderNumber;
                String deleteMessage = "Do you want to delete " +
                        woLabel.toLowerCase(Locale.ENGLISH) + " " + woNumber + "?";
                newFragment = MessageDialogFragment.newConfirmInstance(
                        dialogId, deleteMessage, "Delete " + woLabel,
                        "Delete", "Cancel", dialogListener);
                break;
            case 1:
                String confirmMessage = markCompleteLabel +
                        " all pictures for this " + workOrderLabel + "?";
                newFragment = MessageDialogFragment.newConfirmInstance(
                        dialogId, confirmMessage, null, "Yes", "No", dialogListener);
                break;
        }

        if (newFragment != null) {
            newFragment.show(fm, "dialog");
        }
    }

    /**
     * The service index is the position of serviceName in serviceNames; a null or empty name keeps
     * index 0. Instructions, when given, travel in the CAMERA_FLAGS bundle together with the
     * service they belong to. The result comes back under request code 1, which onActivityResult
     * uses to recheck the mark-complete button.
     */
    final void startCamera(String serviceName, String instructions) {
        int serviceIndex = 0;

        Bundle extraFlags = new Bundle();
        if (!TextUtils.isEmpty(serviceName)) {
            serviceIndex = serviceNames.indexOf(serviceName);
        }
        if (!TextUtils.isEmpty(instructions)) {
            extraFlags.putString("INSTRUCTION_SERVICE", serviceName);
            extraFlags.putString("INSTRUCTIONS", instructions);
        }
        Intent intent = controller.createTakePicturesIntent(workOrder, serviceIndex, serviceName);
        intent.putExtra("CAMERA_FLAGS", extraFlags);

        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException anf) {
            DbLogger.addLog(getBaseContext().getContentResolver(),
                    "Could not start camera: " + anf.getMessage());
            Toast.makeText(getBaseContext(), "Could not start the camera for " +
                    workOrderLabel + " " + workOrder.workOrderNumber, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks for picture uploads, narrowed to this order through key1 when it has an orderId;
     * without one, any picture row counts. For example, orderId "77" gives "fileType=? AND key1=?"
     * with the args picture and 77. The result sets hasUploads, is applied to the View Photos
     * group when the menu exists, and invalidateOptionsMenu asks for a rebuild, where
     * onCreateOptionsMenu applies hasUploads again.
     */
    private void updateUploadsMenu() {
        String[] projection = { "filePath" };
        String selection = "fileType=?";
        String[] selectionArgs = { "picture" };

        if (workOrder.orderId != null) {
            selectionArgs = new String[] {"picture", workOrder.orderId };
            selection += " AND key1=?";
        }

        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(UploadsProvider.contentUri,
                projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            hasUploads = true;
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(1, hasUploads);
            }
        } else {
            hasUploads = false;
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(1, hasUploads);
            }
        }
        invalidateOptionsMenu();
        cursor.close();
    }

    /**
     * Loads the service row by its _id and hands it, together with the work order, to the
     * controller to open picture capture; if no row matches, the record passed on is null.
     */
    final void openService(int serviceRowId) {
        ServiceRecord record = loadService(serviceRowId);
        controller.launchPictureActivity(this, workOrder, record);
    }

    /**
     * Returns the first row matching the _id converted by ServiceProvider.fromCursor, or null when
     * the cursor is null or empty; the cursor is closed before returning.
     */
    private ServiceRecord loadService(int serviceRowId) {
        ServiceRecord record = null;
        Cursor cursor = getContentResolver().query(ServiceProvider.contentUri,
                null, "_id=?",
                new String[] { String.valueOf(serviceRowId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                record = ServiceProvider.fromCursor(cursor);
            }
            cursor.close();
        }
        return record;
    }

    /**
     * Rebuilds the buttons from scratch. It clears the views and serviceNames, then, for each
     * service row of this order, counts that service's picture uploads and adds a full-width
     * button. The handler registry decides from the survey template id whether a survey is needed,
     * which picks the icon and the flag given to the click listener. onCreate and every onResume
     * call this, so the counts follow uploads made elsewhere.
     */
    private void populateServices() {
        servicesGroup.removeAllViews();
        serviceNames = new ArrayList();

        if (workOrder != null) {
            Boolean isEditable = true;
            ContentResolver resolver = getContentResolver();
            
            String[] projection = {
                    "_id",
                    "serviceName",
                    "serviceId",
                    "instructions",
                    "surveyTemplateId" };

            Cursor cursor = resolver.query(ServiceProvider.contentUri,
                    projection, "workOrderNumber=?",
                    new String[] { workOrder.workOrderNumber }, null);
            
            String[] pictureColumn = { "_id" };
            
            // The badge bounds are given in dp and converted to pixels for the screen density: 40
            // dp wide and 20 dp tall. At a density of 2 they become Rect(-100, -20, -20, 20). One
            // Rect is built before the loop and shared by every badge.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float badgeLeftPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, -50, metrics);
            float badgeTopPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, -10, metrics);
            float badgeRightPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, -10, metrics);
            float badgeBottomPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            Rect badgeBounds = new Rect((int) badgeLeftPx, (int) badgeTopPx,
                    (int) badgeRightPx, (int) badgeBottomPx);
            
            while(cursor.moveToNext()) {
                // The name is added before the button, so list positions stay equal to button
                // positions.
                serviceNames.add(cursor.getString(1));
                
                int serviceRowId = cursor.getInt(0);
                final String serviceName = cursor.getString(1);
                String serviceId = cursor.getString(2);
                String instructions = cursor.getString(3);
                String surveyId = cursor.getString(4);
                                
                // Picture uploads are matched per service, with the serviceId in key3 and the work
                // order number in key2; only the row count is used, so the cursor is closed right
                // away.
                Cursor fileCursor = resolver.query(UploadsProvider.contentUri,
                        pictureColumn, "fileType=? AND key3=? AND key2=?",
                        new String[] { "picture", 
                                serviceId,
                                workOrder.workOrderNumber }, null);
                
                int pictureCount = fileCursor.getCount();
                String pictureCountText = String.valueOf(fileCursor.getCount());
                fileCursor.close();

                Button btn = new Button(this);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                btn.setLayoutParams(param);
                btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                btn.setText(serviceName);
                btn.setTextSize(14);
                btn.setTextColor(Color.BLACK);
                btn.setBackgroundDrawable(
                        getResources().getDrawable(Drawables.light_grey_button));

                Bundle bundle = new Bundle();
                bundle.putString("SURVEY_TEMPLATE_ID", surveyId);
                int surveyType = HandlerRegistry.getInstance().isSurveyRequired(bundle, workOrder);
                // Survey types 1 and 2 mean the service needs a survey and get the agenda icon;
                // every other type gets the camera icon.
                boolean surveyRequired = (surveyType == 1 || surveyType == 2);

                Drawable icon = null;
                LabelDrawable badge = null;
                
                if (!surveyRequired) {
                    icon = getResources().getDrawable(Drawables.ic_menu_camera);
                    isEditable = false;
                } else {
                    icon = getResources().getDrawable(Drawables.ic_menu_agenda);
                }
                
                // No badge is drawn for zero pictures. Counts of 10000 or more show as "9999+", so
                // 12000 becomes "9999+" while 842 stays "842".
                if (pictureCount >= 1) {
                	if (pictureCount >= 10000) {
                	    pictureCountText = "9999+";
                	}
                	badge = new LabelDrawable(pictureCountText, getResources());
                	badge.setBounds(badgeBounds);
                }
                
                // Puts the type icon on the left and the count badge, if any, on the right.
                btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, badge, null);
                // The listener gets this activity, the survey flag, the name, the instructions and
                // the row id, which openService and startCamera take.
                btn.setOnClickListener(new ServiceClickListener(this, surveyRequired,
                        serviceName, instructions, serviceRowId));
                servicesGroup.addView(btn);
            }

            cursor.close();
            if (!isEditable) {
            }
            
        }
        // Asks for the group to be redrawn after its children were replaced.
        servicesGroup.invalidate();
    }

    /**
     * Builds a google.navigation URI from the stored coordinates, for example
     * "google.navigation:ll=40.1, -75.2". The Navigate menu item is the only caller, so
     * optionsMenu exists here. If no app can handle the URI, a toast is shown and group 4 is
     * hidden.
     */
    private void navigate() {
        Uri uri = Uri.parse("google.navigation:ll=" +
                workOrder.latitude + ", " + workOrder.longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to start navigation.", Toast.LENGTH_SHORT).show();
            optionsMenu.setGroupVisible(4, false);
        }
    }

    /**
     * Fetches the default shared preferences on first use, then reads the three labels with their
     * defaults. onCreate calls this before anything else touches preferences, and the later code
     * relies on it being set.
     */
    private void loadLabels() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        workOrderLabel = preferences.getString(ConfigKey.wo_label.toString(), "Work Order");
        serviceLabel = preferences.getString(ConfigKey.service_label.toString(), "Service");
        markCompleteLabel = preferences.getString(
                ConfigKey.mark_complete_button_label.toString(), "Mark Complete");
    }

    /**
     * The converted values are treated as feet and switch to miles at 5280, then are rounded to
     * one decimal. For example, 6561.7 ft becomes 1.2427 mi, and Math.round(12.427) / 10 gives 1.2
     * mi; an accuracy of 32.8 ft stays in feet.
     */
    private void updateDistance() {
        String deltaText;
        // Without a current fix, a loaded order or an order location, the text is "Unknown".
        if (currentLocation != null && workOrder != null && workOrder.location != null) {
            float deltaValue = UnitConverter.metersToFeet(
                    currentLocation.distanceTo(workOrder.location));
            String deltaUnits = "ft";
            if (deltaValue >= 5280.0) {
                deltaValue = (float) (deltaValue / 5280.0);
                deltaUnits = "mi";
            }
            deltaValue = (float) (Math.round(deltaValue * 10.0) / 10.0);
            float accuracyValue = UnitConverter.metersToFeet(currentLocation.getAccuracy());
            String accuracyUnits = "ft";
            if (accuracyValue >= 5280.0) {
                accuracyValue = (float) (accuracyValue / 5280.0);
                accuracyUnits = "mi";
            }
            accuracyValue = (float) (Math.round(accuracyValue * 10.0) / 10.0);
            deltaText = "Distance: " + deltaValue + " " + deltaUnits + " / Accuracy: "
                    + accuracyValue + " " + accuracyUnits;
        } else {
            deltaText = "Unknown";
        }

        // " (certified)" is added only when the service reports acceptable accuracy and the order
        // location is within range; the null check runs before isWithinRange.
        final String deltaTextFinal;
        if (locationService.isWithinAccuracy() && workOrder.location != null &&
                locationService.isWithinRange(workOrder.location)) {
            deltaTextFinal = deltaText + " (certified)";
        } else {
            deltaTextFinal = deltaText;
        }
        mapInfoText.setText(deltaTextFinal);
    }

    private void refreshLocationInfo() {
        updateLocation();
        updateDistance();
    }

    /**
     * Uses a new controller on the base context and finishes the activity only when marking
     * succeeds; on failure the screen stays open.
     */
    final void markComplete() {
        LanralorController woManager = new LanralorController(getBaseContext());
        boolean marked = woManager.markWorkOrderComplete(workOrder);
        if (marked) {
            finish();
        }
    }

    /**
     * The map gets the service's best location even when it is null, while currentLocation keeps
     * the last non-null fix.
     */
    private void updateLocation() {
        Location location = locationService.getBestLocation();
        if (location != null) {
            currentLocation = location;
        }
        mapFragment.onLocationChanged(location);
    }
    
    /**
     * Copies the address, the coordinates as Double and certRange into mapIntent. mapIntent must
     * already be set, and the coordinates must be numeric strings, because Double.valueOf throws
     * on anything else.
     */
    final void putWorkOrderExtras() {
        mapIntent.putExtra("ADDRESS", workOrder.formatAddress());
        mapIntent.putExtra("WO_GPS_LAT", Double.valueOf(workOrder.latitude));
        mapIntent.putExtra("WO_GPS_LNG", Double.valueOf(workOrder.longitude));
        mapIntent.putExtra("WO_CERT_RANGE", certRange);
    }
    
    /**
     * Opens the photo pager with this order's orderId under WORK_ORDER_ID, inside a BUSINESS_DATA
     * bundle.
     */
    private void openPhotos() { 
        Intent intent = new Intent(getApplicationContext(), PhotoViewPagerActivity.class);
        
        Bundle extras = new Bundle();
        extras.putString("WORK_ORDER_ID", workOrder.orderId);
        intent.putExtra("BUSINESS_DATA", extras);
        startActivity(intent);
    }

    /**
     * Shows the instructions as HTML through managed dialog id 2, which onCreateDialog builds with
     * DialogFactory's HTML view; with no instructions, a toast is shown instead.
     */
    private void showInstructions() { 
        if (!TextUtils.isEmpty(workOrder.instructions)) {
            Bundle extras = new Bundle();
            extras.putString("TITLE",
                    workOrderLabel + " Instructions");
            extras.putString("HTML", workOrder.instructions);
            showDialog(2, extras);
        } else {
            Toast.makeText(getApplicationContext(), "There are no instructions for this "
                    + workOrderLabel, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the location service after onResume registers this activity as its listener.
     */
    @Override
    public void onLocationChanged(Location location) {
        refreshLocationInfo();
    }

    /**
     * Receives the GeocodeTask result started in onResume. On success it reloads the order by
     * number, then uses its location and coordinates to retarget the location service and the map.
     * It refreshes the distance when a fix exists and shows Navigate again. On failure nothing
     * changes.
     */
    @Override
    public void onResult(Boolean success) {
        if (success) {
            workOrder = controller.findWorkOrder(workOrder.workOrderNumber);
            locationService.setTargetLocation(workOrder.location);
            updateMapLocation();
            if (currentLocation != null) {
                refreshLocationInfo();
            }
            
            optionsMenu.setGroupVisible(4, true);
            invalidateOptionsMenu();
        }
    }


    /**
     * Request code 1 is the camera started by startCamera. Here the button is only made visible,
     * when the user may mark complete, the config does not hide it and the reloaded order has a
     * positive completeCount; otherwise that branch leaves the button as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
            if (userInfo.getPrivilege("MarkComplete") &&
                    !preferences.getBoolean(ConfigKey.mark_complete_button_hidden.toString(), false)) {
                if (workOrderNumber != null) {
                    workOrder = controller.findWorkOrder(workOrderNumber);
                    if (workOrder != null && workOrder.completeCount > 0) {
                        markCompleteButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                markCompleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the labels and gets the shared location manager before the views exist, because the
     * title and button text use the labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLabels();
        locationService = CertifiedLocationManager.getInstance(getApplicationContext());
        dialogListener = new WorkOrderDialogListener(this);

        Bundle intentExtras = getIntent().getExtras();
        // Later steps use controller and workOrder directly, so the launching intent must carry a
        // WO_NUMBER that names an existing work order.
        if (intentExtras != null) {
            controller = new LanralorController(getBaseContext());
            workOrderNumber = intentExtras.getString("WO_NUMBER");
            workOrder = controller.findWorkOrder(workOrderNumber);
            certRange = intentExtras.getFloat("WO_CERT_RANGE", 0.0f);
        }

        // The steps below read workOrder fields directly, so a missing order stops the activity
        // here.
        setContentView(ResourceLayouts.work_order_details);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(workOrderLabel + " Details");

        numberText = (TextView) findViewById(ResourceIds.txtWoNumber);
        numberText.setText(workOrderNumber);
        statusText = (TextView) findViewById(ResourceIds.txtWoStatus);
        statusText.setText(workOrder.status);
        addressText = (TextView) findViewById(ResourceIds.txtWoAddr);
        addressText.setText(workOrder.getAddress());
        infoText = (TextView) findViewById(ResourceIds.txtWoInfo);
        // Empty info hides the line with zero height, so it takes no vertical space.
        if (!TextUtils.isEmpty(workOrder.info)) {
            String infoLabel = preferences.getString(ConfigKey.wo_info_label.toString(), "Info");
            infoText.setText(infoLabel + ": " + workOrder.info);
        } else {
            infoText.setVisibility(View.INVISIBLE);
            infoText.setHeight(0);
        }

        mapInfoText = (TextView) findViewById(ResourceIds.lblMapInfo);

        // Follow mode 1 is set on the layout's map fragment, and map taps go to
        // WorkOrderMapClickListener.
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (WorkOrderMapFragment) fm.findFragmentById(ResourceIds.woMapFragment);
        mapFragment.setFollowMode(1);
        mapFragment.getMap().setOnMapClickListener(new WorkOrderMapClickListener(this));
        
        // A dialog fragment restored under the "dialog" tag still holds the listener of the
        // previous activity instance, so it is given this instance's listener.
        MessageDialogFragment restoredDialog = 
                (MessageDialogFragment) fm.findFragmentByTag("dialog");
        if (restoredDialog != null) {
            restoredDialog.setListener(dialogListener);
        }
        
        updateMapLocation();
        
        markCompleteButton = (Button) findViewById(ResourceIds.markCompleteBtn);
        markCompleteButton.setText(markCompleteLabel);
        markCompleteButton.setOnClickListener(
                new MarkCompleteClickListener(this));

        servicesGroup = (LinearLayout) findViewById(ResourceIds.servicesGroup);
        populateServices();
        TextView servicesTextView = (TextView) findViewById(ResourceIds.lblServices);
        servicesTextView.setText(serviceLabel + " List");
        
        // Editing stays allowed only for statuses ending in "Ad Hoc" or equal to "New"; for
        // example, "In Progress" clears canEdit.
        if (!workOrder.status.endsWith("Ad Hoc") && !workOrder.status.equals("New")) {
        	canEdit = false;
        }
        
        // Sets hasUploads before the menu exists; onCreateOptionsMenu applies it to group 1 when
        // it builds the menu.
        updateUploadsMenu();
    }

    /**
     * Handles only dialog id 2, the HTML view, and returns null for any other id; the
     * DialogFactory instance is fetched on first use.
     */
    @Override
    public Dialog onCreateDialog(int dialogId, Bundle args) {
        if (dialogManager == null) {
            dialogManager = DialogFactory.getInstance(getBaseContext());
        }

        Dialog dialog;

        switch (dialogId) {
            case 2:
                dialog = dialogManager.createDialog(DialogFactory.DIALOG_HTML_VIEW, this, args);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Each item sits in its own group with the same number as its id, so setGroupVisible(n)
     * elsewhere toggles exactly one item. The third argument sets the display order from 0 to 25.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Camera").setIcon(Drawables.ab_camera)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, 1, 5, "View Photos").setIcon(Drawables.ab_picture)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(2, 2, 10, "Instructions").setIcon(Drawables.ab_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (TextUtils.isEmpty(workOrder.instructions)) {
            menu.setGroupVisible(2, false);
        }

        menu.add(3, 3, 15, "Edit").setIcon(Drawables.ab_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.setGroupVisible(3, canEdit);
        
        menu.add(4, 4, 20, "Navigate").setIcon(Drawables.ab_directions)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Navigate is hidden only when both coordinates are null.
        if (workOrder.latitude == null && workOrder.longitude == null) {
            menu.setGroupVisible(4, false);
        }

        menu.add(5, 5, 25, "Delete").setIcon(Drawables.ab_discard).
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Delete stays visible unless the allow_work_order_delete preference is false; it defaults
        // to true.
        if (!preferences.getBoolean(ConfigKey.allow_work_order_delete.toString(), true)) {
            menu.setGroupVisible(5, false);
        }
        
        menu.setGroupVisible(1, hasUploads);

        // Dispatch to handlers.
        HandlerRegistry.getInstance().addMenuItems(this, menu, new Object[] { workOrder });

        // Kept so that navigate, onResult and updateUploadsMenu can change group visibility later.
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The hardware camera key starts the camera with no service chosen, so index 0 is used.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            startCamera(null, "");
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The registry sees every item first. For ids 0 to 5 its result is what gets returned, Up
     * always returns true, and any other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = HandlerRegistry.getInstance().onMenuItemSelected(item);

        switch (item.getItemId()) {
            case 0:
                startCamera(null, "");
                break;
            case 1:
                openPhotos();
                break;
            case 2:
                showInstructions();
                break;
            case 3:
                // Opens the create or edit screen for this order number through the controller.
                controller.openCreateWorkOrder(workOrder.workOrderNumber);
                break;
            case 4:
                navigate();
                break;
            case 5:
                showConfirmDialog(0);
                break;
            case android.R.id.home:
                // CLEAR_TOP returns to an existing WorkOrderActivity instead of stacking a new
                // one, and this screen then finishes.
                Intent goToMain = new Intent(this, WorkOrderActivity.class);
                goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToMain);
                finish();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Stops location updates while the screen is in the background; onResume starts them again.
     */
    @Override
    public void onPause() {
        locationService.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadLabels();
        // The listener is set before start, so the first updates reach onLocationChanged; the
        // current fix and the target are then applied before the distance is drawn.
        CertifiedLocationManager.getInstance(getApplicationContext()).setListener(this);
        locationService.start();
        updateLocation();
        locationService.setTargetLocation(workOrder.location);
        updateDistance();

        populateServices();
        updateUploadsMenu();
        
        // A zero count makes the button INVISIBLE, so it keeps its space in the layout; without the
        // MarkComplete privilege, or when config hides the button, it is GONE as in onActivityResult.
        if (!UserInfo.getInstance(getApplicationContext()).getPrivilege("MarkComplete") ||
                preferences.getBoolean(ConfigKey.mark_complete_button_hidden.toString(), false)) {
            markCompleteButton.setVisibility(View.GONE);
        } else if (workOrder.completeCount == 0) {
            markCompleteButton.setVisibility(View.INVISIBLE);
        } else {
            markCompleteButton.setVisibility(View.VISIBLE);
        }
        
        // Geocoding runs only when either coordinate is null or empty and UploadService reports a
        // server connection. The task gets the formatted address and the order's content URI and
        // reports back to onResult.
        if (workOrder.latitude == null || workOrder.latitude.equals("") ||
                workOrder.longitude == null || workOrder.longitude.equals("")) {
            Uri workOrderUri = Uri.withAppendedPath(WorkOrderProvider.contentUri,
                    Integer.toString(workOrder.id));
            if (UploadService.serverConnected) {
                new GeocodeTask(getBaseContext(), this).execute(workOrder.formatAddress(),
                        workOrderUri.toString());
            }            
        }
    }
}
