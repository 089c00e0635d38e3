/*
 * Drives the login screen: it fills the user name, password and server fields from the shared
 * UserInfo and the default preferences, starts a ValidateTask on login or after a QR scan, and
 * handles the outcome in onAuthResult. On success onAuthResult saves the creator fields, checks
 * the minimum app versions and opens WorkOrderActivity. Every dialog goes through showLoginDialog
 * under the single tag "dialog", so each new one replaces the last. When a fragment transaction
 * throws IllegalStateException, flags kept in the instance state make onResume repeat the show or
 * the removal. onResume also registers for upload status updates, which onServiceStatus turns into
 * a pending-count label, and onPause removes that registration.
 */
package com.lanralor.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanralor.customer.api.AuthListener;
import com.lanralor.customer.api.ValidateTask;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.dialogs.ServiceStatusReceiver;
import com.lanralor.mobile.dialogs.UploadMenuController;
import com.lanralor.mobile.fragment.InputDialogFragment;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.ConfigLoader;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.PreferenceResources;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.resources.StringResources;
import com.lanralor.mobile.service.IntentHandler;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.DebugActivity;

import java.util.UUID;

import org.acra.ACRA;

/**
 * activity responsible for the login. The user enters a user name and
 * password, or scans a QR code, and then chooses a work order.
 */
public class LoginActivity extends SherlockFragmentActivity implements AuthListener, IntentHandler {

    private EditText userNameEdit;
    private EditText passwordEdit;
    private Button scannerButton;
    private Button loginButton;
    private TextView versionText;
    private TextView serverUrlText;
    private TextView uploadStatusText;
    private Button chooseWorkOrderButton;
    ToggleButton uploadsToggle;
    /**
     * Created in onCreate for this instance and passed to each message or input dialog built in
     * showLoginDialog. onCreate also sets it on a message dialog that the fragment manager
     * restored.
     */
    private LoginDialogCallback dialogListener;
    /**
     * Default shared preferences. Assigned in onCreate and fetched again on every onResume.
     */
    SharedPreferences preferences;

    /** Opens the screens offered in the options menu */
    private LanralorController menuNavigator = null;

    /** A watcher to handle starting and stopping upload service */
    private UploadMenuController uploadMenuController = null;

    /** the short label for work order, as specified by the config/settings */
    private String workOrderLabel = "Work Order";

    /** cached error message generated during login attempt */
    private String errorMessage = "";

    /**
     * Installed versionCode, read in onCreate. It stays 0 if the package lookup fails.
     * onAuthResult compares the server's minimum versions against it.
     */
    private int currentVersionCode = 0;

    /** flag to allow logout action */
    private Boolean logoutAllowed = true;

    /**
     * Dialog type passed most recently to showLoginDialog. onResume shows this type again when
     * showing it failed.
     */
    private int pendingDialogType;
    /**
     * Set when DialogFragment.show threw IllegalStateException because the state was already
     * saved. onResume then calls showLoginDialog again. Saved and restored with the instance
     * state.
     */
    private boolean showDialogOnResume = false;
    /**
     * Set when removing the tagged dialog threw IllegalStateException. onResume then dismisses it.
     * Also kept across instance state.
     */
    private boolean removeDialogOnResume = false;
    /**
     * Install prompt that IntentIntegrator.initiateScan returns when it cannot start a scanner
     * directly, and null otherwise.
     */
    private AlertDialog qrScanDialog;
    /** Receives "REVALIDATE" from onCreate until onDestroy. */
    private LoginReceiver revalidateReceiver;
    /**
     * Limits the nickname prompt to once per activity instance. The flag is not saved with the
     * instance state.
     */
    boolean nicknamePrompted = false;

    /**
     * Refresh the user id and server fields on the user interface.
     */
    private void refreshLoginState() {
        final String userName = UserInfo.getInstance(getApplicationContext()).userName;
        // The user name also tags crash reports through ACRA custom data, so later reports carry
        // the account name.
        ACRA.getErrorReporter().putCustomData("email", userName);
        userNameEdit.setText(userName);
        // Falls back to the literal "No Server URL" when no base URL is configured.
        String serverUrl = preferences.getString(ConfigKey.web_api_base_url.toString(), "No Server URL");
        serverUrlText.setText(serverUrl);
        final String password = UserInfo.getInstance(getApplicationContext()).password;
        // Logged in: show the stored password, turn the login button into a grey Logout button,
        // hide the scanner and lock both fields. The work order button is enabled only in this
        // branch.
        if (isUserLoggedIn()) {
            passwordEdit.setText(password);
            loginButton.setText("Logout");
            loginButton.setBackgroundDrawable(getResources().getDrawable(
                    Drawables.light_grey_button));
            loginButton.setTextColor(Color.DKGRAY);
            scannerButton.setVisibility(View.GONE);
            // onKeyDown treats these two disabled fields as the logged-in signal for swallowing
            // the menu key.
            passwordEdit.setEnabled(false);
            userNameEdit.setEnabled(false);
            chooseWorkOrderButton.setEnabled(true);
        }
        else {
            // Logged out: the password is cleared, while the user name keeps the value set above.
            scannerButton.setVisibility(View.VISIBLE);
            loginButton.setText("Login");
            loginButton.setBackgroundDrawable(getResources().getDrawable(
                    Drawables.black_button));
            loginButton.setTextColor(Color.WHITE);
            passwordEdit.setEnabled(true);
            passwordEdit.setText("");
            userNameEdit.setEnabled(true);
            chooseWorkOrderButton.setEnabled(false);
        }
    }

    /**
     * Shows the dialog of the given type, replacing any dialog already shown.
     */
    @SuppressWarnings("deprecation")
    void showLoginDialog(int loginDialogType) {
        // Each dialog lives under the tag "dialog", so the previous one is removed first and only
        // one dialog is on screen at a time.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        DialogFragment dialogFragment = null;
        // Recorded before anything can fail, so onResume can show this type again if show throws.
        pendingDialogType = loginDialogType;
        try {
            if (prev != null) {
                transaction.remove(prev);
            }
            // The transaction is committed even when nothing was found to remove. After
            // onSaveInstanceState, commit throws, and the removal is deferred to onResume.
            transaction.commit();
        }
        catch (IllegalStateException e) {
            removeDialogOnResume = true;
        }
       
        // Type codes: 1 is validation progress, 2 validation failure showing errorMessage, 3
        // upgrade confirmation, 4 logout confirmation, 5 exit confirmation with a third "Stop All
        // and Exit" choice, 7 user ID error and 8 nickname input. Any other value, including 6,
        // removes the old dialog and shows nothing.
        switch (loginDialogType) {
            case 1: {
                // The progress text names the user typed in the field, for example "Validating
                // user1...".
                String name = userNameEdit.getText().toString();
                if (name == null) {
                    name = UserInfo.getInstance(getApplicationContext()).userName;
                }
                dialogFragment = ProgressDialogFragment.newInstance("Validating " + name + "...",
                        null, true);
                break;
            }
            case 2: {
                // errorMessage must be set before type 2 is requested. onAuthResult sets it on
                // every failure path.
                dialogFragment = MessageDialogFragment
                        .newInstance(loginDialogType,
                                errorMessage, "Validation Failed", dialogListener);
                break;
            }
            case 3: {
                dialogFragment = MessageDialogFragment
                        .newConfirmInstance(loginDialogType,
                                "Before upgrading you should be sure to complete any pending uploads so that no data is lost during the upgrade process.",
                                null, "Upgrade Now", "Upgrade Later", dialogListener);
                break;
            }
            case 4:
                dialogFragment = MessageDialogFragment.newConfirmInstance(loginDialogType,
                        "Logout?",
                        null, "Yes", "No", dialogListener);
                break;
            case 5:
                dialogFragment = MessageDialogFragment.newConfirmInstance(loginDialogType,
                        "Exit application?",
                        null, "Yes", "No", dialogListener);
                ((MessageDialogFragment) dialogFragment)
                        .setNeutralText("Stop All and Exit");
                break;
            case 7:
                dialogFragment = MessageDialogFragment
                        .newInstance(loginDialogType,
                                "Your user ID is invalid.\nPlease try logging in again.", "User ID Error", dialogListener);
                break;
            case 8: {
                dialogFragment = InputDialogFragment.newInstance(loginDialogType,
                        getString(StringResources.promptNickname), "Save",
                        null, dialogListener);
                // Not cancelable, so back or an outside touch cannot dismiss the nickname prompt.
                dialogFragment.setCancelable(false);
                break;
            }
            default:
                break;
        }
        if (dialogFragment != null) {
            try {
                // show commits its own transaction. If the state is already saved it throws, and
                // onResume shows the same type again through pendingDialogType.
                dialogFragment.show(fm, "dialog");
            }
            catch (IllegalStateException e) {
                showDialogOnResume = true;
            }
        }
    }

    /**
     * Commit the editor, retrying up to five times and logging each failure.
     */
    void commitWithRetry(SharedPreferences.Editor editor) {
        // The attempt check comes first, so at most five commits run. The loop stops at the first
        // success. For example, two failures followed by a success write two log entries, while
        // five failures write five entries and then give up with no further signal.
        for (int attempt = 0; attempt <= 4 && !editor.commit(); attempt++) {
            DbLogger.addLog(getContentResolver(), "LoginActivity: commit() failure");
        }
    }

    void returnToHome(boolean alsoStopUploads) {
        // Sends the user to the launcher as a new task, optionally stops uploads, and then
        // finishes this activity.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(homeIntent);
        if (alsoStopUploads) {
            // The action name is built from the package name, and setting the package limits the
            // stop request to a service in this app.
            stopService(new Intent(getPackageName() + ".UPLOAD_SERVICE").setPackage(getPackageName()));
        }
        finish();
    }

    /**
     * Send a broadcast requesting an update on the upload status.
     */
    private void sendUploadStatusRequest() {
        // Broadcast whose action is prefixed with the package name. The boolean extra keyed by
        // UploadService.uploaderStatusAction marks it as a status request.
        Intent uploadStatusRequest = new Intent(getPackageName()
                + ".CHECK_UPLOADS_UPDATE_STATUS");
        uploadStatusRequest.putExtra(UploadService.uploaderStatusAction, true);
        sendBroadcast(uploadStatusRequest);
    }

    /**
     * Open the market listing for the current app, so the user can update the
     * app
     */
    final void openMarketListing() {
        // This is the same store search URI that onAuthResult opens when the installed version is
        // below the required minimum.
        Uri uri = Uri.parse("market://search?q=pname:" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
        this.startActivity(goToMarket);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each call uses one field's window token, and both fields belong to this activity's
        // window.
        imm.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

    final void startQrScanner() {
        try {
            // The scan result comes back in onActivityResult with IntentIntegrator.REQUEST_CODE.
            qrScanDialog = new IntentIntegrator(this).initiateScan();
            // A non-null dialog means no scanner could be started. Its negative button is
            // relabelled "No" with a listener bound to this activity before it is shown.
            if (qrScanDialog != null) {
                qrScanDialog
                        .setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                                new LoginNoOpListener(this));
                qrScanDialog.show();
            }
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "QR Code Scanner could not be started.", Toast.LENGTH_SHORT)
                    .show();
        }
        catch (IllegalArgumentException e) {
            Log.e("LoginActivity", e.getMessage());
        }

    }

    final void attemptLogin() {
        // The progress dialog (type 1) is shown before the task starts, so the later
        // dismissLoginDialog in onAuthResult has it to remove. The task gets the user name and
        // then the password, and reports back through this activity as its AuthListener.
        hideKeyboard();
        showLoginDialog(1);
        new ValidateTask(this, this).execute(new String[]{userNameEdit.getText().toString(),
                passwordEdit.getText().toString()});
    }

    final void clearSession() {
        // Order matters: preferences are reset and the config file reloaded before
        // refreshLoginState reads the values back into the fields.
        ConfigLoader.resetPreferences(getApplicationContext());
        ConfigLoader.loadConfigFile(getApplicationContext(), true);
        refreshLoginState();
    }

    /**
     * show the user ID error and clear the session
     */
    private void handleSessionError() {
        showLoginDialog(7);
        clearSession();
        // The error extra is removed afterwards, so a later onResume with the same intent does not
        // show the error again.
        getIntent().removeExtra("error");
    }

    /**
     * dismiss the progress/login dialog
     */
    private void dismissLoginDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // The cast holds for every dialog showLoginDialog creates, since each one is built as a
        // DialogFragment.
        DialogFragment prev = (DialogFragment) fm.findFragmentByTag("dialog");
        if (prev != null) {
            try {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(prev);
                transaction.commit();
            }
            catch (IllegalStateException e) {
                // Deferred to onResume when the state has already been saved.
                removeDialogOnResume = true;
            }
        }
    }

    final boolean isUserLoggedIn() {
        UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
        // Logged in means the shared UserInfo reports authenticated. A null instance counts as
        // logged out.
        return userInfo != null && userInfo.authenticated;
    }

    /**
     * Setup the uploads pause/resume toggle
     */
    private void setupUploadsToggle() {
        uploadsToggle = (ToggleButton) findViewById(ResourceIds.uploadsToggleBtn);
        // Both flags default to true when absent, so the toggle is shown and starts checked unless
        // the config turns them off.
        boolean allowUserPause = preferences.getBoolean(
                ConfigKey.allow_user_upload_service_pause.toString(), true);
        if (allowUserPause) {
            uploadsToggle.setVisibility(View.VISIBLE);
            boolean uploadServiceEnabled = preferences.getBoolean(
                    ConfigKey.upload_enabled.toString(), true);
            uploadsToggle.setChecked(uploadServiceEnabled);
            uploadsToggle.setOnClickListener(new UploadEnabledListener(this));
        }
        else {
            uploadsToggle.setVisibility(View.GONE);
        }
    }

    /**
     * start upload service
     */
    final void startUploadService() {
        // Broadcast with UploadService.checkUploadsAction. Unlike sendUploadStatusRequest, it
        // carries no extras.
        sendBroadcast(new Intent(UploadService.checkUploadsAction));
    }

    /**
     * Handles the result of the QR code scan: loads the scanned configuration
     * and logs in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("LoginActivity", "onActivityResult requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful scan is handled. Cancelled scans and other request codes only reach
        // super.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK){
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            String contents = result.getContents();
            // Order matters: the scanned text is loaded as config, preferences are reset, and
            // UserInfo is reloaded from them. Only then are the fields filled and validation
            // started with the new credentials.
            ConfigLoader.loadConfigString(getApplicationContext(), contents);
            UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
            ConfigLoader.resetPreferences(getApplicationContext());
            userInfo.loadFromPreferences(getApplicationContext(), true);
            // Marks this activity's result as RESULT_FIRST_USER for whichever activity started it.
            setResult(RESULT_FIRST_USER);
            userInfo = UserInfo.getInstance(getApplicationContext());
            userNameEdit.setText(userInfo.userName);
            passwordEdit.setText(userInfo.password);
            String serverUrl = preferences.getString(ConfigKey.web_api_base_url.toString(), "No Server URL");
            serverUrlText.setText(serverUrl);
            attemptLogin();
        }
    }

    /**
     * Sets up the preferences, the device id, the action bar and the login
     * form.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the dialog listener for later
        dialogListener = new LoginDialogCallback(this);
        // A message dialog restored by the fragment manager is pointed at this instance's
        // listener. Any other dialog type raises the ClassCastException that is ignored below.
        final FragmentManager fm = getSupportFragmentManager();
        
        try {
            MessageDialogFragment messageDialog = (MessageDialogFragment) fm.findFragmentByTag("dialog");
            if (messageDialog != null) {
                messageDialog.setListener(dialogListener);
            }
        }
        catch (ClassCastException e) {
            // the dialog shown may be of another type
        }
        
        if (uploadMenuController == null) {
            uploadMenuController = new UploadMenuController(this);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // set up defaults in preference file
        PreferenceManager.setDefaultValues(this, PreferenceResources.preferences, true);
        // The device id is chosen once and kept afterwards. It is the phone number, else the
        // telephony device id, else "android-" followed by a random UUID string, which is also the
        // result when the phone permission is missing.
        if (!preferences.contains("device_uid")) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceUid = null;
            try {
                String lineNumber = telephonyManager.getLine1Number();
                deviceUid = TextUtils.isEmpty(lineNumber) ? telephonyManager.getDeviceId() : lineNumber;
            }
            catch (SecurityException e) {
                // without the phone permission the random id below is used
            }
            if (TextUtils.isEmpty(deviceUid)) {
                deviceUid = "android-" + UUID.randomUUID().toString();
            }
            SharedPreferences.Editor editor = preferences.edit();
            // On that first run, the shared UserInfo is also stored as not authenticated, so the
            // app starts logged out.
            editor.putString("device_uid", deviceUid).commit();
            UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
            userInfo.authenticated = false;
            UserInfo.setInstance(this, userInfo);
        }

        // Register for "REVALIDATE" broadcasts; unregistered in onDestroy
        revalidateReceiver = new LoginReceiver(this);
        // Local broadcasts only reach receivers in this process. The receiver stays registered
        // until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(revalidateReceiver,
                new IntentFilter("REVALIDATE"));

        ActionBar bar = this.getSupportActionBar();
        bar.setLogo(Drawables.ab_lanralor_logo);
        bar.setDisplayUseLogoEnabled(true);
        // Debug mode shows a "*DEBUG*" title and, in onCreateOptionsMenu, an extra Debug item.
        if (preferences.getBoolean(ConfigKey.debug.toString(), false)) {
            bar.setTitle(" *DEBUG*");
        }
        else {
            bar.setDisplayShowTitleEnabled(false);
        }

        // layout screen
        setContentView(ResourceLayouts.login);
        // The default label gives a button text of "Choose Work Order". onAuthResult refreshes the
        // label after login.
        workOrderLabel = preferences.getString(ConfigKey.wo_label.toString(), "Work Order");

        // login button
        loginButton = (Button) findViewById(ResourceIds.loginBtn);
        loginButton.setOnClickListener(new LoginButtonListener(this));

        // qr code button
        scannerButton = (Button) findViewById(ResourceIds.scannerBtn);
        scannerButton.setOnClickListener(new LoginScanListener(this));

        // user name field
        userNameEdit = (EditText) findViewById(ResourceIds.userNameTxt);

        // password field
        passwordEdit = (EditText) findViewById(ResourceIds.passwordTxt);

        // version text view
        versionText = (TextView) findViewById(ResourceIds.versionTxt);

        serverUrlText = (TextView) findViewById(ResourceIds.srvUrlText);

        // get version number
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(info.versionName);
            // Kept for the version checks in onAuthResult.
            currentVersionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            DbLogger.addLog(getContentResolver(),
                    "Could not retrieve app version from PackageInfo.");
            Log.e("LoginActivity", "Could not retrieve app version from PackageInfo.");
            versionText.setVisibility(View.INVISIBLE);
        }

        uploadStatusText = (TextView) findViewById(ResourceIds.uploadStatus);
        uploadStatusText.setText("");

        chooseWorkOrderButton = (Button) findViewById(ResourceIds.chooseWOBtn);
        chooseWorkOrderButton.setText("Choose " + workOrderLabel);
        chooseWorkOrderButton.setOnClickListener(new WorkOrderClickListener(this));

        // Must run after preferences are loaded, since the toggle's visibility and state come from
        // them.
        setupUploadsToggle();
    }

    /**
     * Adds the support and preferences items, and the debug item in debug
     * mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "Request Support")
            .setIcon(Drawables.ab_help)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, Menu.NONE, "Preferences")
            .setIcon(Drawables.ab_settings)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (preferences.getBoolean(ConfigKey.debug.toString(), false)) {
            menu.add(Menu.NONE, 3, Menu.NONE, "Debug")
                .setIcon(Drawables.ab_debug)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * unregister the revalidation receiver and clean up Google Cloud Messaging
     */
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(revalidateReceiver);
        try {
            // An IllegalArgumentException from GCM cleanup is logged as a warning, so
            // super.onDestroy still runs.
            GCMRegistrar.onDestroy(this);
        }
        catch (IllegalArgumentException e) {
            Log.w("LoginActivity", "GCM illegal argument: " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * this method is invoked whenever the OS detects a key press. The camera
     * key is ignored, "back" asks whether to exit while logout is allowed, and
     * the menu button has no effect while the login fields are locked.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as handled, so the branches that do nothing consume the key.
        boolean handled = true;
        // ignore the hardware camera key
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
        }
        // ask before exiting if logout is allowed
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While logout is allowed, back never leaves directly but opens the exit dialog (type
            // 5). When the launching intent disallows logout, back behaves normally.
            if (logoutAllowed) {
                if (!isFinishing()) {
                    showLoginDialog(5);
                }
            }
            else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        // Disable menu button if logged-in
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Both fields disabled is the logged-in layout from refreshLoginState, so the menu key
            // is swallowed in that state.
            if (!userNameEdit.isEnabled() && !passwordEdit.isEnabled()) {
            }
            else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent lets onResume read the new "logout" and "error" extras.
        setIntent(intent);
        Log.d("LanralorLogin", intent.toString());
    }

    /**
     * open the screen for the chosen menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 1:
                // menuNavigator is created in onResume, before the menu can be used.
                menuNavigator.launchActivity(SupportActivity.class, null, null);
                break;
            case 2:
                menuNavigator.openPreferences();
                break;
            case 3:
                menuNavigator.launchActivity(DebugActivity.class, null, null);
                break;
            default:
                // Any other item finishes this activity and is then passed to super.
                finish();
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * unregister handlers.
     */
    @Override
    public void onPause() {
        // Undoes onResume's listener registration and stops the controller's updates while the
        // screen is hidden.
        uploadMenuController.stopUpdates();
        ServiceStatusReceiver.getInstance(getApplicationContext()).unregisterReceivers(this);
        ServiceStatusReceiver.getInstance(getApplicationContext()).removeListener(this);
        super.onPause();
    }

    /**
     * needed to display the session's active user when preparing a login or
     * progress dialog
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Called only for dialogs managed through the Activity showDialog mechanism. Ids 1 and 2
        // set the same progress and failure texts that showLoginDialog uses.
        switch (id) {
            case 1:
                String name = userNameEdit.getText().toString();
                if (name == null) {
                    name = UserInfo.getInstance(getApplicationContext()).userName;
                }
                ((ProgressDialog) dialog).setMessage("Validating " + name);
                break;
            case 2:
                ((AlertDialog) dialog).setMessage(errorMessage);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys read as false.
        showDialogOnResume = savedInstanceState.getBoolean("SHOW_DIALOG_ON_RESUME");
        removeDialogOnResume = savedInstanceState.getBoolean("REMOVE_DIALOG_ON_RESUME");
    }

    /**
     * Restore pending dialogs, check Google Play Services, prompt for a device
     * nickname, register for upload status, restore login elements and handle
     * any login error
     */
    @Override
    public void onResume() {
        super.onResume();
        // Deferred dialog work runs first: a failed show is repeated with pendingDialogType, then
        // a pending removal dismisses whatever is tagged "dialog".
        if (showDialogOnResume) {
            showDialogOnResume = false;
            showLoginDialog(pendingDialogType);
        }
        if (removeDialogOnResume) {
            dismissLoginDialog();
            removeDialogOnResume = false;
        }
        // Make sure the Google Play Services library is available on this
        // device.
        int errno = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // A recoverable error shows the library's own dialog with request code 0. Any other error
        // shows a cancelable message.
        if (errno != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(errno)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errno,
                        this,
                        0,
                        new LoginCancelListener(this));
                dialog.show();
            }
            else {
                DialogFactory.getInstance(getApplicationContext())
                        .createDialog(DialogFactory.DIALOG_CANCELABLE_MESSAGE, this,
                                "Play Services Error",
                                "Please make sure your device is compatible with the \nGoogle Play store and that the latest version is installed.")
                        .show();
            }
        }

        // Prompts for a nickname at most once per instance, and only when none is stored and the
        // config leaves nicknames on, which is the default.
        if (TextUtils.isEmpty(preferences.getString("device_nickname", null)) &&
                preferences.getBoolean(ConfigKey.device_use_nickname.toString(), true) &&
                !nicknamePrompted) {
            showLoginDialog(8);
            nicknamePrompted = true;
        }
        uploadMenuController.startUpload(null);
        // Preferences and the label are read again on each resume, so values changed on the
        // preferences screen apply on return.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        workOrderLabel = preferences.getString(ConfigKey.wo_label.toString(), "Work Order");
        menuNavigator = new LanralorController(this);
        refreshLoginState();

        // send request for new upload status for onResume
        ServiceStatusReceiver.getInstance(getApplicationContext()).addListener(this);
        sendUploadStatusRequest();

        Bundle extras = getIntent().getExtras();
        // disable or enable logout
        // flag to show that an error has occurred
        if (extras != null) {
            // Extras come from the launching intent or the latest onNewIntent. A missing "logout"
            // extra means logout is allowed.
            logoutAllowed = extras.getBoolean("logout", true);
            if (extras.getBoolean("error", false)) {
                Log.d("LanralorLogin", "INTENT_ERROR true");
                handleSessionError();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves both deferral flags so a pending show or removal survives recreation.
        outState.putBoolean("REMOVE_DIALOG_ON_RESUME", removeDialogOnResume);
        outState.putBoolean("SHOW_DIALOG_ON_RESUME", showDialogOnResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAuthResult(UserInfo validatedInfo, String errorMessage) {
        // Reset first, so the failure dialog never shows a message from an earlier attempt.
        this.errorMessage = "Unknown validation error";

        // send request for new upload status
        sendUploadStatusRequest();

        DbLogger.addLog(getContentResolver(), "Validate response received.");
        // The progress dialog from attemptLogin is removed before any result dialog is shown.
        dismissLoginDialog();

        // Failure path: the task's message, or a default when it gives none, becomes the text of
        // dialog type 2. The dialog is skipped while the activity is finishing, but the failure is
        // still logged.
        if (validatedInfo == null || !validatedInfo.authenticated) {
            if (errorMessage == null) {
                errorMessage = "Unknown validation error.";
            }
            this.errorMessage = errorMessage;
            if (!isFinishing()) {
                showLoginDialog(2);
            }
            DbLogger.addLog(getContentResolver(), "Login failed: " + errorMessage);
            return;
        }
        
        // The success steps below run only when the shared UserInfo is also marked authenticated.
        if (UserInfo.getInstance(getApplicationContext()).authenticated) {
            DbLogger.addLog(getContentResolver(),
                    "Login successful, user: " + validatedInfo.userName);

            SharedPreferences.Editor editor;
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            editor = sharedPrefs.edit();
            // refresh the work order label

            workOrderLabel = sharedPrefs.getString
                    (ConfigKey.wo_label.toString(),
                            "Work Order");
            chooseWorkOrderButton.setText("Choose " + workOrderLabel);

            // store the account and sub-user that records are created by
            editor.putString("created_by", validatedInfo.entity);
            editor.putString("created_by_subuser", validatedInfo.userName);
            
            boolean commitFail = true;
            // Up to five commits, stopping at the first success. After five failures,
            // authenticated is cleared on the validated info, so the final check does not open
            // work orders.
            for(int attempt = 0; attempt < 5; attempt++){
                if(editor.commit()){
                    commitFail = false;
                    break;
                }
                DbLogger
                .addLog(getContentResolver(),
                        "Login: failed to save user credentials");
            }
            if(commitFail){
                this.errorMessage = "Failed to save user ID. Please try again.";
                showLoginDialog(2);
                validatedInfo.authenticated = false;
            }

            // Version gate, for example with installed versionCode 10. A required minimum of 12
            // stores the user as not authenticated, resets the form and opens the store search. A
            // suggested minimum of 12 with a required one of 10 or less only offers the upgrade
            // dialog (type 3). Both branches return before work orders open.
            if (validatedInfo.requiredMinimumVersion > currentVersionCode) {
                validatedInfo.authenticated = false;
                UserInfo.setInstance(this, validatedInfo);
                refreshLoginState();
                Toast.makeText(this, "Please install the newest version of Lanralor."
                        , Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse("market://search?q=pname:" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(goToMarket);
                return;
            }
            else
                if (validatedInfo.suggestedMinimumVersion > currentVersionCode) {
                    if (!isFinishing()) {
                        refreshLoginState();
                        showLoginDialog(3);
                    }
                    return;
                }

            // check whether the force_work_order_refresh_minutes interval was exceeded
            long lastRefreshTime = validatedInfo.getLastWoRefreshTime(sharedPrefs);
            // Integer division rounds down, so 119,999 ms counts as 1 minute.
            long minutesSinceRefresh = (System.currentTimeMillis() - lastRefreshTime)
                    / (1000 * 60);
            int refreshInterval = sharedPrefs.getInt(
                    ConfigKey.force_work_order_refresh_minutes.toString(), 0);
            // For example, an interval of 60 with the last refresh 90 minutes ago, or with no
            // refresh recorded (0), logs that a refresh is required. The default interval of 0
            // turns the check off.
            if (validatedInfo != null &&
                    refreshInterval > 0 &&
                    (lastRefreshTime == 0 || minutesSinceRefresh > refreshInterval)) {

                DbLogger.addLog(getContentResolver(),
                        workOrderLabel + " refresh required, minutesSinceRefresh: "
                                + minutesSinceRefresh);
                refreshLoginState();
            }
        }
        // Reached by every path that did not return early, so the login button reads Logout before
        // work orders open.
        refreshLoginState();

        // Opens the work order screen only if authentication still holds after the save and
        // version checks.
        if (validatedInfo != null && validatedInfo.authenticated) {
            startActivity(new Intent(this, WorkOrderActivity.class));
        }
    }

    @Override
    public void onPingSuccess(Intent intent) {
    }

    @Override
    public void onServiceStatus(Intent intent) {
        Bundle extras = intent.getExtras();

        // Only intents with a pending count update the label: 0 gives "No Uploads Pending", 1
        // gives "1 Upload Pending" and 3 gives "3 Uploads Pending".
        if(extras.containsKey(UploadService.pendingCountAction)){
            int uploadCount = extras.getInt(UploadService.pendingCountAction);
            String uploadStatus = "";
            if(uploadCount == 0){
                uploadStatus = "No Uploads Pending";
            }
            else if(uploadCount == 1){
                uploadStatus = uploadCount + " Upload Pending";
            }
            else{
                uploadStatus = uploadCount + " Uploads Pending";
            }
            // The view is looked up again when the field is unset, and the label is left alone
            // when no such view exists.
            if(uploadStatusText == null){
                uploadStatusText = (TextView) findViewById(ResourceIds.uploadStatus);
            }
            if(uploadStatusText != null)
                uploadStatusText.setText(uploadStatus);
        }
        extras.containsKey(UploadService.pauseAction);
    }
}
