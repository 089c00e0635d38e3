/*
 * Builds the help screen from shared preferences and live status: device id and nickname, GPS
 * tracking and upload service state, and either the server status page or an offline notice in a
 * WebView. Buttons and menu items go through showDialogFragment, which removes any fragment tagged
 * "dialog" and shows a new one chosen by numeric id. A support request shows a progress dialog and
 * runs SupportRequestTask with this activity as its StatusListener. The task's answer arrives in
 * onStatus, which swaps the progress dialog for a success dialog or a Retry/Cancel error dialog.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.InputDialogFragment;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.ConfigLoader;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.GpsTrackingManager;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.tasks.StatusListener;
import com.lanralor.mobile.tasks.SupportRequestTask;
import com.lanralor.mobile.util.DbLogger;

/**
 * Support info and remote support functionality
 * 
 *
 */
public class SupportActivity extends SherlockFragmentActivity implements StatusListener {
   /**
    * Taken from UserInfo's userName and sent with every support request.
    */
   private String customerId;
   private String oemCode;
   private SharedPreferences preferences;
   private String lanralorApiKey;
   private String supportUrl;
   private TextView gpsStatusText;
   private TextView uploadStatusText;
   private Button requestSupportButton;

   private Button gpsNowButton;

   private Button exitButton;
   private WebView webView;

   private SupportFragmentListener dialogListener;
   /**
    * Holds the last non-empty status from onStatus; dialog 3 builds its text from it.
    */
   private String errorMessage = "Undefined";
   /**
    * Set on every sendSupportRequest call, before the connectivity check, so it holds the last
    * text even when nothing was sent.
    */
   String supportRequestText;
   /**
    * Forwarded to each SupportRequestTask; the request button's long-click listener is given this
    * activity.
    */
   Boolean debugMode = false;

   /**
    * Null selection and arguments make the delete cover every row under SurveyProvider.contentUri.
    */
   final void clearSurveys() {
      getContentResolver().delete(SurveyProvider.contentUri, null, null);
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
      // The listener must exist first, because a recreated activity can get back its earlier
      // "dialog" fragment from the fragment manager, and that fragment needs the new listener.
      dialogListener = new SupportFragmentListener(this);
      FragmentManager fragmentManager = getSupportFragmentManager();
      MessageDialogFragment dialog = (MessageDialogFragment) fragmentManager.findFragmentByTag("dialog");
      if (dialog != null) {
         dialog.setListener(dialogListener);
      }
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle("Help");

      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      // Missing keys leave these values null, and they are passed as-is to SupportRequestTask.
      oemCode = preferences.getString(ConfigKey.oem_code.toString(), null);
      lanralorApiKey = preferences.getString(ConfigKey.lanralor_api_key.toString(), null);
      supportUrl = preferences.getString(ConfigKey.lanralor_support_url.toString(), null);
      customerId = UserInfo.getInstance(this.getApplicationContext()).userName;

      setContentView(ResourceLayouts.support_layout);

      gpsStatusText = (TextView) findViewById(ResourceIds.gpsStatusTextView);
      uploadStatusText = (TextView) findViewById(ResourceIds.uploadStatusTextView);

      gpsNowButton = (Button) findViewById(ResourceIds.gpsNowBtn);
      gpsNowButton.setOnClickListener(new SupportGpsNowListener(this));

      exitButton = (Button) findViewById(ResourceIds.exitAppBtn);
      exitButton.setOnClickListener(new SupportExitListener(this));

      Button clearSurveysButton = (Button) findViewById(ResourceIds.clearSurveysBtn);
      clearSurveysButton.setOnClickListener(new SupportClearSurveysListener(this));
      ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(
            Context.CONNECTIVITY_SERVICE);
      // getActiveNetworkInfo returns null when there is no active network, so the null check comes
      // before isAvailable.
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      webView = (WebView) findViewById(ResourceIds.webView);

      if (activeNetwork != null && activeNetwork.isAvailable()) {
         // The page name is appended straight onto supportUrl with no separator added.
         webView.loadUrl(supportUrl + "systemStatus.html");
      } else {
         webView.loadData("<html><body><p>The upload server is unavailable.  " +
               "Photos will continue to queue on the phone.  " +
               "Please check your network connectivity.</p></body></html>",
               "text/html", "UTF-8");
      }

      requestSupportButton = (Button) findViewById(ResourceIds.requestSupporBtn);
      requestSupportButton.setOnClickListener(new SupportSendListener(this));
      requestSupportButton.setOnLongClickListener(new SupportDebugToggleListener(this));

      TextView deviceIdText = (TextView) findViewById(ResourceIds.deviceIdText);
      deviceIdText.setText(preferences.getString("device_uid", "Unknown"));
      TextView deviceNicknameText = (TextView) findViewById(ResourceIds.deviceNicknameText);
      deviceNicknameText.setText(preferences.getString("device_nickname", "Not Set"));

      // The nickname row is hidden only when device_use_nickname is stored as false; a missing key
      // counts as true.
      if (!preferences.getBoolean(ConfigKey.device_use_nickname.toString(), true)) {
         findViewById(ResourceIds.deviceNicknameLabel).setVisibility(View.GONE);
         deviceNicknameText.setVisibility(View.GONE);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Menu ids 1 and 2 map to dialog ids 4 (application log) and 5 (configuration dump) in
      // onOptionsItemSelected.
      menu.add(0, 1, 0, "Application Log").setTitle("Log")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menu.add(0, 2, 0, "Show Configuration").setTitle("Config")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean eventHandled;
      Intent intent;

      switch (item.getItemId()) {
      case android.R.id.home: {
         // Up goes back to LoginActivity: CLEAR_TOP drops any activities above an existing
         // LoginActivity in the task, and finish closes this screen.
         intent = new Intent(this, LoginActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
         finish();
         eventHandled = true;
         break;
      }

      case 1: {
         showDialogFragment(4);
         eventHandled = true;
         break;
      }

      case 2: {
         showDialogFragment(5);
         eventHandled = true;
         break;
      }

      // Unhandled items return false without calling super.
      default:
         eventHandled = false;
         break;
      }

      return eventHandled;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      // The status lines are refreshed on every resume, so they show any change in tracking or
      // upload state made while the screen was away.
      super.onResume();

      String gpsStatus = (GpsTrackingManager.getInstance(
            this.getApplicationContext()).isTrackingEnabled()) ? "Enabled" : "Disabled";
      gpsStatusText.setText("Continuous Location Tracking: " + gpsStatus);

      uploadStatusText.setText("Upload Service: " +
            UploadService.getStatusText());
   }

   /**
    * Send support request
    * 
    * @param text
    */
   public void sendSupportRequest(String text) {
      supportRequestText = text;
      // The send depends only on UploadService's serverConnected flag, not on the network check
      // used for the WebView.
      if (UploadService.serverConnected) {
         // Dialog 1 is shown before the task starts; onStatus later removes it through the
         // "dialog" tag.
         showDialogFragment(1);
         SupportRequestTask task = new SupportRequestTask(this.getApplicationContext(), this,
               customerId, oemCode, lanralorApiKey, supportUrl, debugMode);
         task.execute(text);
      } else {
         Toast.makeText(this, "You must have network connectivity to use this feature.",
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Gets SupportRequestTask's result through StatusListener; a null or empty status means
    * success.
    */
   @Override
   public void onStatus(String status) {
      // check for an open dialog and close it
      FragmentManager fragmentManager = getSupportFragmentManager();
      DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("dialog");
      if (dialog != null) {
         FragmentTransaction ft = fragmentManager.beginTransaction();
         ft.remove(dialog);
         ft.commit();
      }

      // open error dialog if status is not empty
      if (TextUtils.isEmpty(status)) {
         showDialogFragment(2);
      } else {
         // This must be stored before showDialogFragment(3), because dialog 3 reads errorMessage
         // when it is built.
         errorMessage = status;
         showDialogFragment(3);
      }
   }

   /**
    * Ids: 1 progress, 2 success, 3 error with Retry/Cancel, 4 application log, 5 preference dump,
    * 6 problem description input. Any other id only removes the current dialog.
    */
   void showDialogFragment(int id) {
      DialogFragment newFragment = null;
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      Fragment prev = fragmentManager.findFragmentByTag("dialog");
      if (prev != null) {
         ft.remove(prev);
      }
      // The removal is committed in its own transaction, and show then opens a separate one to add
      // the new dialog.
      ft.commit();
      switch (id) {
      case 1:
         newFragment = ProgressDialogFragment.newInstance("Sending support request...",
               null, true);
         break;

      case 2:
         newFragment = MessageDialogFragment.newInstance(id,
               "Your support request has been sent successfully.",
               null, dialogListener);
         break;

      case 3: {
         newFragment = MessageDialogFragment.newConfirmInstance(id,
               "Error:" + errorMessage, null, "Retry", "Cancel",
               dialogListener);
         break;
      }

      case 4: {
         newFragment = MessageDialogFragment.newInstance(id, DbLogger
               .getLog(getContentResolver()), null, dialogListener);
         break;
      }

      case 5: {
         newFragment = MessageDialogFragment.newInstance(id, ConfigLoader.dumpPreferences(
               this.getApplicationContext()), "Configuration", dialogListener);
         break;
      }

      case 6: {
         // Dialog 6 asks for the problem text, and dialogListener receives its Send or Cancel
         // choice.
         newFragment = InputDialogFragment.newInstance(id,
               "Enter a brief description of the problem:", "Send",
               "Cancel", dialogListener);
         break;
      }

      default:
         break;
      }

      if (newFragment != null) {
         newFragment.show(fragmentManager, "dialog");
      }
   }
}
