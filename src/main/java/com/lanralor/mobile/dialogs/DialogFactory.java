/*
 * Builds the app's dialogs from an integer id: createDialog switches on one of the DIALOG_
 * constants, hands its loosely typed varargs to a private builder, and returns the resulting
 * AlertDialog or ProgressDialog. It returns null when the id is unknown or when the builder
 * rejects the number of arguments. Each button action lives in a small listener class that
 * receives this factory; QrScanListener, for example, calls back into showQrScanner. The
 * constructor reads the work order, service, survey and approve labels from default shared
 * preferences once, and titles and messages are built from those cached labels, so the labels on
 * the shared instance keep the values read when it was created.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.LanralorPreferences;
import com.lanralor.customer.view.WorkOrderCursorAdapter;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.util.SdIdentity;

public class DialogFactory {
	/**
	 * Ids passed to createDialog; each value from 0 to 32 is a separate case of its switch, and
	 * any other value gives null.
	 */
	public static final int DIALOG_MESSAGE = 0;
	public static final int DIALOG_VALIDATING = 1;
	public static final int DIALOG_OUT_OF_DATE = 2;
	public static final int DIALOG_VALIDATION_FAILED = 3;
	public static final int DIALOG_PREF_CHOICE = 4;
	public static final int DIALOG_LOCATION_CHECK = 5;
	public static final int DIALOG_SD_CARD = 6;
	public static final int DIALOG_LOCATION_FAIL = 7;
	public static final int DIALOG_RETRY_FAILED = 8;
	public static final int DIALOG_RETRY_UPLOADS = 9;
	public static final int DIALOG_UPGRADE_LATER = 10;
	public static final int DIALOG_UPGRADE_LATER_PENDING = 11;
	public static final int DIALOG_LOG = 12;
	public static final int DIALOG_DELETE_PICTURES = 13;
	public static final int DIALOG_PROVIDERS = 14;
	public static final int DIALOG_EXIT = 15;
	public static final int DIALOG_SERVICES_MISSING = 16;
	public static final int DIALOG_LOADING_DATA = 17;
	public static final int DIALOG_SERVICE_SELECT = 18;
	public static final int DIALOG_SD_CHANGE = 19;
	public static final int DIALOG_LOCATING = 20;
	public static final int DIALOG_ADDRESS_FAIL = 21;
	public static final int DIALOG_LOADING = 22;
	public static final int DIALOG_DELETE_ALL_WORK_ORDERS = 23;
	/**
	 * Has no DIALOG_ prefix but is an id like the others; it is routed to
	 * createDeleteWorkOrderDialog.
	 */
	public static final int DELETE_WORK_ORDER = 24;
	public static final int DIALOG_MOCK_LOCATION = 25;
	public static final int DIALOG_AUTO_TIME = 26;
	public static final int DIALOG_SAVE_WORK_ORDER = 27;
	public static final int DIALOG_INVALID_CHARS = 28;
	public static final int DIALOG_LOADING_TEMPLATES = 29;
	public static final int DIALOG_CUSTOM = 30;
	
	public static final int DIALOG_HTML_VIEW = 31;
	public static final int DIALOG_CANCELABLE_MESSAGE = 32;
	
	/**
	 * Shared factory created lazily by getInstance; the public constructor can still create
	 * separate factories alongside it.
	 */
	static DialogFactory instance = null;
	
	/**
	 * Set by showQrScanner to the dialog returned by integrator.initiateScan().
	 */
	AlertDialog dialog;
	
	/**
	 * Context given at construction; createLocatingProgress falls back to it when it is called
	 * with a null Activity.
	 */
	private Context context = null;
	private SharedPreferences prefs = null;
	
	/**
	 * The constructor always replaces these initial values with the preference values, and uses
	 * the same text as the default when a key is absent.
	 */
	private String workOrderLabel = "Work Order";
	String serviceLabel = "Service";
	String surveyLabel = "Survey";
	private String approveLabel = "Approve";
	
	public DialogFactory(Context context) {
		this.context = context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each ConfigKey is turned into its key string with toString; a missing key yields the
		// same default text the field started with.
		workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");
		serviceLabel = prefs.getString(ConfigKey.service_label.toString(), "Service");
		surveyLabel = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
		approveLabel = prefs.getString(ConfigKey.mark_complete_button_label.toString(), "Approve");
	}
	
	/**
	 * Asks before deleting a work order. args[0] must be the WorkOrder and an optional args[1] the
	 * ListView to refresh; "Yes" hands both to RemoveItemListener. Any other argument count
	 * returns null.
	 */
	private AlertDialog createDeleteWorkOrderDialog(Activity act, Object... args) {
		AlertDialog dialog = null;
		
		if (args.length == 1 || args.length == 2) {
			WorkOrder workOrder = (WorkOrder)args[0];
			// With a single argument lv stays null, so the listener receives no list to refresh.
			ListView lv = (args.length > 1) ? (ListView)args[1] : null;
			
			dialog = new AlertDialog.Builder(act)
			.setTitle(workOrderLabel)
			.setMessage("This " + workOrderLabel + " is not status complete!\nAre you sure you want to delete it?")
			.setPositiveButton("Yes", new RemoveItemListener(this, workOrder, act, lv))
			.setNegativeButton("No", new KeepWorkOrderListener(this))
			.create();
		}
		
		return dialog;
	}
	
	/**
	 * Offers the developer settings or leaving the app through QuitListener; args is ignored and
	 * the dialog is only created, not shown.
	 */
	private AlertDialog createMockLocationDialog(Activity act, Object... args) {
		AlertDialog dialog = new AlertDialog.Builder(act)
			.setTitle("You must configure your device to disable mock locations.")
			.setPositiveButton("Configure Mock Locations", new OpenDevSettingsListener(this, act))
			.setNegativeButton("Exit Lanralor Application", new QuitListener(this, act))
			.create();
		return dialog;
	}
	
	/**
	 * Same shape as the mock-location dialog, but its buttons use OpenDateSettingsDialogListener
	 * and ExitListener; args is ignored.
	 */
	private AlertDialog createAutoTimeDialog(Activity act, Object... args) {
		AlertDialog dialog = new AlertDialog.Builder(act)
			.setTitle("You must configure your device to use automatic time.")
			.setPositiveButton("Configure Automatic Time", new OpenDateSettingsDialogListener(this, act))
			.setNegativeButton("Exit", new ExitListener(this, act))
			.create();
		return dialog;
	}
	
	/**
	 * Needs exactly two args: the WorkOrder and the ListView to refresh. "Yes" passes only the
	 * list to RefreshListListener, while "No" hands the work order, Activity and list to
	 * DeleteWorkOrderListener. The message is empty, so only the title carries the question.
	 */
	private AlertDialog createSaveWorkOrderDialog(Activity act, Object... args) {
		AlertDialog dialog = null;
		
		if (args.length == 2) {
			WorkOrder workOrder = (WorkOrder)args[0];
			ListView lv = (args.length > 1) ? (ListView)args[1] : null;//this listview is to refresh if the work order has been saved.
			
			dialog = new AlertDialog.Builder(act)
			.setTitle("Save This " + workOrderLabel + "?")
			.setMessage("")
			.setPositiveButton("Yes", new RefreshListListener(this, lv))
			.setNegativeButton("No", new DeleteWorkOrderListener(this, workOrder, act, lv))
			.create();
		}
		return dialog;
	}
	
	/**
	 * Informational only: its single neutral button uses BlankListener and args is ignored.
	 */
	private AlertDialog createInvalidCharsDialog(Activity act, Object... args) {
		AlertDialog dialog = new AlertDialog.Builder(act)
			.setTitle("Invalid Characters")
			.setMessage("Use only letters, numbers, dashes, underscores, and periods.\n\nAll invalid characters have been replaced with underscores.\nPlease review the changes and try again.")
			.setNeutralButton("OK", new BlankListener(this))
			.create();
		return dialog;
	}
	
	/**
	 * Expects one Bundle holding "TITLE" and "HTML" strings. The markup is rendered in a WebView
	 * inflated from the dialog_webview layout and set as the dialog's view; any other argument
	 * count returns null.
	 */
	private AlertDialog createHtmlDialog(Activity context, Object... args) {
		AlertDialog dialog = null;
		
		if(args.length == 1) {
			Bundle bundle = (Bundle)args[0];
			String title = bundle.getString("TITLE");
			String html = bundle.getString("HTML");
	    	
	        LayoutInflater factory = LayoutInflater.from(context);
	    	// Inflated with a null parent because setView gives it to the AlertDialog, which
	    	// supplies the container.
	    	final View textEntryView = factory.inflate(ResourceLayouts.dialog_webview, null);
	    	
	    	WebView webView = (WebView)textEntryView.findViewById(ResourceIds.dialogHtml);
	    	// Zoom support lets wide or dense markup be enlarged inside the small dialog.
	    	webView.getSettings().setSupportZoom(true);
			// Null base and history URLs make the WebView use about:blank as the origin, so
			// relative links in the markup have nothing to resolve against.
			webView.loadDataWithBaseURL(null, html,
					"text/html", "UTF-8", null);
			
	        dialog = new AlertDialog.Builder(context).setTitle(title)
	        	.setView(textEntryView)
	        	.setPositiveButton("OK", new DismissDialogListener(this))
	        	.create();		
		}
		
		return dialog;
	}
	
	/**
	 * args[0] is the title and args[1] the message. Unlike DIALOG_MESSAGE, the "Ok" button of this
	 * dialog goes to StopUploadListener; any other count returns null.
	 */
	private AlertDialog createCancelableMessageDialogFromArgs(Activity act, Object... args) {
		AlertDialog dialog = null;
		if(args.length == 2) {
			dialog = createCancelableMessageDialog(act, (String)args[0], (String)args[1 ], true);
		}
		
		return dialog;
	}
	
	/**
	 * Shared builder for plain notices: title, message and cancel flag are applied as given, and
	 * "Ok" uses OkDismissListener, whose empty handler leaves only the dialog's own close on
	 * click.
	 */
	private AlertDialog createMessageDialog(Activity act, String title, String message, boolean isCancelable) {
		AlertDialog dialog = new AlertDialog.Builder(act)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(isCancelable)
			.setPositiveButton("Ok", new OkDismissListener(this))
			.create();
		
		return dialog;
	}
	
	/**
	 * Two String args, title then message, give a cancelable notice; any other count returns null,
	 * and a non-String argument throws ClassCastException.
	 */
	private AlertDialog createMessageDialogFromArgs(Activity act, Object... args) {
		AlertDialog dialog = null;
		if(args.length == 2) {
			dialog = createMessageDialog(act, (String)args[0], (String)args[1 ], true);
		}
		
		return dialog;
	}
	
	/**
	 * Creates the shared factory on the first call; later calls ignore their context and return
	 * that first instance, with its labels read at that time.
	 */
	public static DialogFactory getInstance(Context context) {
		if(instance == null) {
			instance = new DialogFactory(context);
		}
		
		return instance;
	}
	
	
	/**
	 * Replaces the negative button of the dialog from integrator.initiateScan() with "No", wired to
	 * CheckLicenseListener. Nothing is changed when initiateScan() returns null.
	 */
	void showQrScanner(Activity act) {
		// The integrator is bound to this Activity, so the scan result is delivered to that
		// Activity's onActivityResult.
		com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(act);
		
		dialog = integrator.initiateScan();
		
		if(dialog != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new CheckLicenseListener(this, act));
		}
	}
	
	/**
	 * Deletes the work order row by id from WorkOrderProvider, then any ServiceProvider rows with
	 * the same work order number, and finally requeries the list's cursor so the ListView drops
	 * the removed row.
	 */
	void deleteWorkOrder(WorkOrder workOrder, Activity act, ListView lv) {
		Uri uri = Uri.withAppendedPath(WorkOrderProvider.contentUri, Integer.toString(workOrder.id));
		act.getContentResolver().delete(uri, null, null);
		//in case a service has already been created, delete that too
		String[] parms = {workOrder.workOrderNumber};
		// The ? placeholder binds the work order number as an argument instead of splicing it into
		// the selection text.
		act.getContentResolver().delete(ServiceProvider.contentUri, "workOrderNumber=?", parms);
		
		// A null list skips the refresh; a non-null list must carry a WorkOrderCursorAdapter, or
		// the cast throws ClassCastException.
		if (lv != null)
		{
			((WorkOrderCursorAdapter)lv.getAdapter()).getCursor().requery();
		}
	}
	
	/**
	 * ProgressDialog.show builds an indeterminate spinner and displays it immediately, so dialogs
	 * from this helper are already on screen when returned, unlike the AlertDialogs here, which
	 * are only created. The flag then governs both back-button and outside-touch cancelling.
	 */
	private ProgressDialog showProgress(Activity context, String title, String message, boolean isCancelable) {
		ProgressDialog result = ProgressDialog.show(context, title, message, true, isCancelable);
		result.setCancelable(isCancelable);
		result.setCanceledOnTouchOutside(isCancelable);
		return result;
	}
	
	/**
	 * Exactly three args: title, message and a Boolean cancel flag. A null Boolean throws on
	 * unboxing, and other counts return null without showing anything.
	 */
	private ProgressDialog showProgressFromArgs(Activity context, Object... args) {
		ProgressDialog dialog = null;
		if(args.length == 3) {
			dialog = showProgress(context, (String)args[0], (String)args[1], (Boolean)args[2]);
		}
		
		return dialog;
	}
	
	/**
	 * Request code 1 lets the calling Activity identify the preferences result in
	 * onActivityResult.
	 */
	void openPreferences(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LanralorPreferences.class), 1);
	}

	/**
	 * Takes one String arg, the user name. Null or "" shows "Validating User"; otherwise
	 * "Validating " is followed by the name. Any other count returns null and shows nothing.
	 */
	private ProgressDialog createValidatingDialog(Activity context, Object... args) {
    	ProgressDialog dialog = null;
    	
    	if (args.length == 1) {
    		String userName =(String) args[0];
    		
    		if (userName == null || userName.equals("")) {
    	    	dialog = showProgress(context, "", "Validating User", true);
    		}
    		else {
    	    	dialog = showProgress(context, "", "Validating " + userName, true);
    		}
    	}
    	
    	return dialog;
	}
	
	/**
	 * Same layout as createMessageDialog, except that "Ok" is wired to StopUploadListener together
	 * with the Activity.
	 */
	private AlertDialog createCancelableMessageDialog(Activity act, String title, String message, boolean isCancelable) {
		AlertDialog dialog = new AlertDialog.Builder(act)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(isCancelable)
			.setPositiveButton("Ok", new StopUploadListener(this, act))
			.create();
		
		return dialog;
	}
	
	/**
	 * Plurals are formed by appending "s" to the label; for example, the default label gives the
	 * title "Work Orders are Out of Date".
	 */
	private AlertDialog createOutOfDateDialog(Activity context, Object... args) {
		return createMessageDialog(context, workOrderLabel + "s are Out of Date", "Your " + workOrderLabel +
			"s must be refreshed before continuing.", true);
	}
	
	private AlertDialog createValidationFailedDialog(Activity context, Object... args) {
		return createMessageDialog(context, "User Validation Failed", "Your username or password is incorrect.", true);
	}

	/**
	 * Needs one LayoutInflater to inflate dialog_pref_choice; a wrong count or a null inflater
	 * returns null. "QR Code" goes through QrScanListener to showQrScanner, and "Manual" goes to
	 * OpenPreferencesListener.
	 */
	private AlertDialog createPrefChoiceDialog(Activity context, Object... args) {
		AlertDialog dialog = null;
		
		if (args.length != 1) {
			return dialog;
		}
		
		LayoutInflater vi = (LayoutInflater) args[0];
		
		if(vi == null) {
			return dialog;
		}
		
		View v = vi.inflate(ResourceLayouts.dialog_pref_choice, null);
		
		dialog = new AlertDialog.Builder(context)
				.setTitle("Configure Username and Password")
				.setView(v)
				.setPositiveButton("QR Code", new QrScanListener(this, context))
				.setNegativeButton("Manual", new OpenPreferencesListener(this, context))
				.create();
		
		return dialog;
	}
	
    /**
     * args is ignored; the exit button uses FinishOnClickListener with the Activity.
     */
    private AlertDialog createLocationServicesDialog(Activity context, Object... args) {
        return new AlertDialog.Builder(context)
                .setTitle("Location services must be enabled to use Lanralor.")
                .setPositiveButton("Configure Location Services", new OpenLocationSettingsListener(this, context))
                .setNegativeButton("Exit Lanralor Application", new FinishOnClickListener(this, context))
                .create();
    }
    
    /**
     * setCancelable(false) disables the back button, so the user must choose one of the two
     * buttons.
     */
    private AlertDialog createSdCardDialog(Activity context, Object... args) {
		return new AlertDialog.Builder(context)
				.setTitle("An SD Card must be mounted to use Lanralor.")
				.setMessage("Your SD Card may not be mountable if your phone is currently connected to your computer.")
				.setPositiveButton("Configure SD Card", new OpenMemoryCardSettingsListener(this, context))
				.setNegativeButton("Exit Lanralor Application", new CloseOnClickListener(this, context))
				.setCancelable(false)
				.create();
    }
    
    /**
     * args is ignored; this dialog has only a neutral button, which is handled by
     * NoOpDialogListener.
     */
    private AlertDialog createLocationFailDialog(Activity context, Object... args) {
        return new AlertDialog.Builder(context)
                .setTitle("Cannot Determine Current Location")
                .setMessage("If you are inside, try walking closer to a window, or stepping outside, "
                		+ "so that your photos will be location certified.")
                .setNeutralButton("Configure Location Services", new NoOpDialogListener(this))
                .create();
    }
    
    /**
     * Needs two String args, a service name and an action. On "Yes", ResolveIntentListener asks
     * HandlerRegistry to build an intent from them; any other count returns null.
     */
    private AlertDialog createRetryFailedDialog(Activity context, Object... args) {
    	AlertDialog dialog = null;
    	
    	if(args.length != 2) {
    		return dialog;
    	}
    	final String name = (String)args[0];
    	final String action = (String)args[1];
    	dialog = new AlertDialog.Builder(context)
                .setTitle("Retry Failed " + surveyLabel + "?")
                .setMessage("You have a failed " + surveyLabel.toLowerCase() + ". Would you like to correct it now?")
                .setPositiveButton("Yes", new ResolveIntentListener(this, context, name, action))
                .setNegativeButton("No", new CancelDismissListener(this))
                .create();    	
    	
    	return dialog;
    }
    
    /**
     * One arg, the failed count already formatted as a String, starts the message; for example,
     * "3" gives "3 of your uploads failed, ...". "Yes" broadcasts the restart action through
     * RestartFailedUploadsListener.
     */
    private AlertDialog createRetryUploadsDialog(Activity context, Object... args) {
    	AlertDialog dialog = null;
    	
    	if(args.length != 1) {
    		return dialog;
    	}
    	final String failedCount = (String)args[0];
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	dialog = builder.setTitle("Retry Failed Uploads?").setMessage(
                    	failedCount + " of your uploads failed, would you like to turn automatic uploads on and retry the failures?")
                .setPositiveButton("Yes", new RestartFailedUploadsListener(this, context))
                .setNegativeButton("No", new NoOpRetryListener(this))
                .create();
    	
    	return dialog;
    }
    
    /**
     * "Upgrade Now" opens the store search for this package through OpenMarketListener; "Upgrade
     * Later" has an empty handler, so it only closes the dialog.
     */
    private AlertDialog createUpgradeLaterDialog(Activity context, Object... args) {
        return new AlertDialog.Builder(context)
                .setTitle("A newer version is available!")
                .setMessage("You may continue to work.  However, your photos and " 
                		+ surveyLabel.toLowerCase() + "s will not complete until you upgrade.")
                .setNegativeButton("Upgrade Later", new UpgradeLaterListener(this))
                .setPositiveButton("Upgrade Now", new OpenMarketListener(this, context))
                .create();
    }
 
    /**
     * Differs from the upgrade-later dialog only in its message and listener classes; the two
     * listener pairs have identical bodies.
     */
    private AlertDialog createUpgradePendingDialog(Activity context, Object... args) {
    	return new AlertDialog.Builder(context)
                .setTitle("A newer version is available!")
                .setMessage("Before upgrading you should be sure to complete any pending uploads "
                        + "so that no data is lost during the upgrade process.")
                .setNegativeButton("Upgrade Later", new UpgradeLaterPendingListener(this))
                .setPositiveButton("Upgrade Now", new OpenMarketPendingListener(this, context))
                .create();
    }
    
    private AlertDialog createLogDialog(Activity context, Object... args) {
        return createMessageDialog(context, "Log", "...", true);
    }

    /**
     * One Runnable arg is run on "Yes". Title and message use the approve label, so the defaults
     * give "Approve Pictures" and "Approve all pictures for this Work Order?". A null Runnable is
     * accepted here and fails only when "Yes" is pressed.
     */
    private AlertDialog createDeletePicturesDialog(Activity context, Object... args) {
    	AlertDialog dialog = null;
    	
    	if(args.length != 1) {
    		return dialog;
    	}
    	final Runnable callback = (Runnable)args[0];
    	dialog = new AlertDialog.Builder(context)
                .setTitle(approveLabel + " Pictures")
                .setMessage(approveLabel + " all pictures for this " + workOrderLabel + "?")
                .setNeutralButton("No", new NeutralDismissListener(this))
                .setPositiveButton("Yes", new RunnableClickListener(this, callback))
                .create();    	    	
    	
    	return dialog;
    }
        
    /**
     * args is ignored; "Ok" uses NoOpClickListener, so only the positive button leads anywhere.
     */
    private AlertDialog createProvidersDialog(Activity context, Object... args) {
        return new AlertDialog.Builder(context)
                .setTitle("Location Provider Disabled")
                .setMessage("For optimum performance you should enable all location provider services.")
                .setPositiveButton("Configure Location Providers", new LocationSettingsClickListener(this, context))
                .setNegativeButton("Ok", new NoOpClickListener(this))
                .create();
    }
    
    /**
     * Three buttons: positive, neutral and negative go to FinishActivityClickListener,
     * StopUploadServiceClickListener and CancelExitListener respectively.
     */
    private AlertDialog createExitDialog(Activity context, Object... args) {
        return new AlertDialog.Builder(context)
                .setTitle("Exit Application?")
                .setPositiveButton("Yes", new FinishActivityClickListener(this, context))
                .setNeutralButton("Stop All & Exit", new StopUploadServiceClickListener(this, context))
                .setNegativeButton("No", new CancelExitListener(this))
                .create();
    }
    
    /**
     * "Yes" goes to OpenMarketClickListener with the Activity and "No" to
     * DeclineServicesDownloadListener; args is ignored.
     */
    private AlertDialog createServicesMissingDialog(Activity context, Object... args) {
        return new AlertDialog.Builder(context)
                .setTitle("Lanralor Services Not Installed")
                .setMessage("Lanralor Services are required for this application to work.  "
                        + "Would you like to download Lanralor Services now?")
                .setPositiveButton("Yes", new OpenMarketClickListener(this, context))
                .setNegativeButton("No", new DeclineServicesDownloadListener(this))
                .create();
    }
    
    /**
     * Already showing when returned, because it goes through showProgress; it is cancelable.
     */
    private ProgressDialog createLoadingDataProgress(Activity context, Object... args) {
    	return showProgress(context, "", "Loading " + surveyLabel + " Data...", true);
    }

    /**
     * Needs one non-null WorkOrder; otherwise a short toast asks the user to pick one, and null is
     * returned. The list rows are the ServiceProvider rows for that work order number that have a
     * non-null serviceName, labelled by that column.
     */
    private AlertDialog createServiceSelectDialog(Activity context, Object... args) {
    	AlertDialog dialog = null;
    	
    	if(args.length != 1) {
    		Toast.makeText(context.getApplicationContext(), "Select a " + workOrderLabel + " first.", Toast.LENGTH_SHORT).show();
    		return dialog;
    	}
    	
    	final WorkOrder selOrder = (WorkOrder)args[0];
    	if (selOrder == null) {
    		Toast.makeText(context.getApplicationContext(), "Select a " + workOrderLabel + " first.", Toast.LENGTH_SHORT).show();
    		return dialog;
    	}
    	
    	final Cursor cursor = context.getContentResolver().query(	       		
    			ServiceProvider.contentUri, null, "workOrderNumber"
                + "=? AND serviceName IS NOT NULL", new String[] { selOrder.workOrderNumber }, null);
        // Ties the cursor's deactivation, requery and close to the Activity's lifecycle, because
        // the dialog holds it open for as long as the list is shown.
        context.startManagingCursor(cursor);
        // The click listener receives the same cursor, the Activity and the chosen work order;
        // cancelling goes to DismissOnCancelListener.
        dialog = new AlertDialog.Builder(context)
            .setTitle(surveyLabel + "s")
            .setCursor(cursor, new ProviderIntentClickListener(this, cursor, context, selOrder),
                    "serviceName").setOnCancelListener(new DismissOnCancelListener(this, context))
            .create();
        
        return dialog;
    }
    
    /**
     * Already showing when returned, because it goes through showProgress.
     */
    private ProgressDialog createLoadingTemplatesProgress(Activity context, Object... args) {
    	return showProgress(context, "", "Loading " + surveyLabel + " Templates", true);
    }
    
    /**
     * Compares the id SdIdentity returns with the device's line number. When they differ, the
     * message names the number that last used the card; when they match, that note is omitted.
     */
    private AlertDialog createWrongSdDialog(Activity context, Object... args) {
        String sdCardSavedNumber = SdIdentity.getSdId(context.getApplicationContext());
        String phoneNumber = null;
        try {
            // getLine1Number can also return null or an empty string when the SIM does not expose
            // a number.
            phoneNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        }
        catch (SecurityException e) {
            // without the phone permission the number is unknown
        }
        // Stays empty when the two values match ignoring case, so the message then has no
        // last-used note.
        String lastNumUsedOnCard = "";
        
        // A null number compares as "null", the text buildSdId stores for it.
        if (!String.valueOf(phoneNumber).equalsIgnoreCase(sdCardSavedNumber))
        {
        	lastNumUsedOnCard = "(this card was last used by phone# " + sdCardSavedNumber + ")";
        }
        
        // Not cancelable, so the user must either clear data or exit.
        return new AlertDialog.Builder(context)
                .setTitle("Wrong SD Card")
                .setMessage("This is not the previous SD Card that was used with this application." + lastNumUsedOnCard + "  " +
                		"If you've accidentally inserted the wrong card, please exit and insert the correct SD card.\n\n" +
                		"Would you like to clear any previous photos and use the current card with this phone?")
                .setPositiveButton("Clear Data", new ResetSdIdentityListener(this, context))
                .setNegativeButton("Exit Lanralor Application", new CloseActivityListener(this, context))
                .setCancelable(false)
                .create();
    }
    
    /**
     * With a null Activity it falls back to the construction context and applies the same cancel
     * settings showProgress would; either way the spinner is already showing when returned.
     */
    private ProgressDialog createLocatingProgress(Activity context, Object... args) {
        ProgressDialog dialog = null;
    	if(context != null) {
            dialog = showProgress(context, "", "Locating Address...", true);
    	} else {
    		dialog = ProgressDialog.show(this.context, "", "Locating Address...", true, true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
    	}
    	
    	return dialog;
    }
    
    /**
     * args holds one WorkOrder, which "Retry" passes to AddressRetryListener.
     */
    private AlertDialog createAddressFailDialog(Activity context, Object... args) {
    	AlertDialog dialog = null;
    	if(args.length != 1) {
    		return dialog;
    	}
    	// A non-WorkOrder argument throws ClassCastException here, before any dialog is built.
    	final WorkOrder order = (WorkOrder)args[0];
    	dialog = new AlertDialog.Builder(context)
        .setTitle("Could Not Locate Address")
        .setMessage("The location of this address could not be determined.\nPlease make sure you have " +
        		"network access and retry.")
        .setPositiveButton("Retry", new AddressRetryListener(this, order))
        .setNegativeButton("Cancel", new CancelListener(this))
        .create();    	
    	
    	return dialog;
    }
    
    /**
     * Two Integer args, current progress then maximum, set up a horizontal bar; for example, 3 and
     * 10 give a bar at 3 of 10. Unlike the showProgress dialogs, this one is only created here,
     * not shown. A null Integer throws on unboxing, and any other count returns null.
     */
    private ProgressDialog createLoadingProgress(Activity context, Object... args) {
    	ProgressDialog dialog = null;
    	if(args.length != 2) {
    		return dialog;
    	}
    	int progress = (Integer)args[0];
    	int max = (Integer)args[1];
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Loading " + workOrderLabel + "s");
        dialog.setProgress(progress);
        dialog.setMax(max);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;        	
    }
    
    /**
     * One CursorAdapter arg goes to ClearDataListener for "Yes". The label is lower-cased
     * mid-sentence, so the default ends with "Delete all work orders?".
     */
    private AlertDialog createDeleteAllDialog(Activity context, Object... args) {
    	AlertDialog dialog = null;
    	if(args.length != 1) {
    		return dialog;
    	}
    	final CursorAdapter adapter = (CursorAdapter)args[0];
    	dialog = new AlertDialog.Builder(context)
                .setTitle("Delete All " + workOrderLabel + "s")
                .setMessage("This will remove all currently loaded " + workOrderLabel.toLowerCase() +
                		"s from this device.\n\nDelete all "  + workOrderLabel.toLowerCase() + "s?")
                .setPositiveButton("Yes", new ClearDataListener(this, context, adapter))
                .setNegativeButton("No", new DismissOnlyListener(this))
                .create();    	    	
    	
    	return dialog;
    }
    
	/**
	 * Dispatches on id to the matching builder, passing the Activity and args through unchanged.
	 * Some cases return the builder's result directly while others assign it and break; both give
	 * the same result. Returns null for unknown ids and whenever a builder's argument check fails.
	 */
	public Dialog createDialog(int id, Activity act, Object... args) {
		AlertDialog dialog = null;
		
        switch(id) {
	        case DIALOG_MESSAGE:
	        	dialog = createMessageDialogFromArgs(act, args);
	        	break;
	        case DIALOG_VALIDATING:
	        	// The validating, loading-data, locating, loading-templates and custom ids go
	        	// through showProgress and are already on screen when returned; DIALOG_LOADING is
	        	// not.
	        	return createValidatingDialog(act, args);
	        case DIALOG_OUT_OF_DATE:
        		dialog = createOutOfDateDialog(act, args);
	        	break;
	        case DIALOG_VALIDATION_FAILED:
	        	dialog = createValidationFailedDialog(act, args);
	        	break;
	        case DIALOG_PREF_CHOICE:
	        	dialog = createPrefChoiceDialog(act, args);
	        	break;
	        case DIALOG_LOCATION_CHECK:
	        	dialog = createLocationServicesDialog(act, args);
	        	break;
	        case DIALOG_SD_CARD:
	        	dialog = createSdCardDialog(act, args);
	        	break;
	        case DIALOG_LOCATION_FAIL:
	        	dialog = createLocationFailDialog(act, args);
	        	break;
	        case DIALOG_RETRY_FAILED:
	        	dialog = createRetryFailedDialog(act, args);
	        	break;
	        case DIALOG_RETRY_UPLOADS:
	        	dialog = createRetryUploadsDialog(act, args);
	        	break;
	        case DIALOG_UPGRADE_LATER:
	        	dialog = createUpgradeLaterDialog(act, args);
	        	break;
	        case DIALOG_UPGRADE_LATER_PENDING:
	        	dialog = createUpgradePendingDialog(act, args);
	        	break;
	        case DIALOG_LOG:
	        	dialog = createLogDialog(act, args);
	        	break;
	        case DIALOG_DELETE_PICTURES:
	        	dialog = createDeletePicturesDialog(act, args);
	        	break;
	        case DIALOG_PROVIDERS:
	        	dialog = createProvidersDialog(act, args);
	        	break;
	        case DIALOG_EXIT:
	        	dialog = createExitDialog(act, args);
	        	break;
	        case DIALOG_SERVICES_MISSING:
	        	dialog = createServicesMissingDialog(act, args);
	        	break;
	        case DIALOG_LOADING_DATA:
	        	return createLoadingDataProgress(act, args);
	        case DIALOG_SERVICE_SELECT:
	        	dialog = createServiceSelectDialog(act, args);
	        	break;
	        case DIALOG_SD_CHANGE:
	        	dialog = createWrongSdDialog(act, args);
	        	break;
	        case DIALOG_LOCATING:
	        	return createLocatingProgress(act, args);
	        case DIALOG_ADDRESS_FAIL:
	        	return createAddressFailDialog(act, args);
	        case DIALOG_LOADING:
	        	return createLoadingProgress(act, args);
	        case DIALOG_DELETE_ALL_WORK_ORDERS:
	        	dialog = createDeleteAllDialog(act, args);
	        	break;
	        case DELETE_WORK_ORDER:
	        	dialog = createDeleteWorkOrderDialog(act, args);
	        	break;
	        case DIALOG_MOCK_LOCATION:
	        	dialog = createMockLocationDialog(act, args);
	        	break;
	        case DIALOG_AUTO_TIME:
	        	dialog = createAutoTimeDialog(act, args);
	        	break;
			case DIALOG_SAVE_WORK_ORDER:
				dialog = createSaveWorkOrderDialog(act, args);
				break;
			case DIALOG_INVALID_CHARS:
				dialog = createInvalidCharsDialog(act, args);
				break;
			case DIALOG_LOADING_TEMPLATES:
				return createLoadingTemplatesProgress(act, args);
			case DIALOG_CUSTOM:
				// A caller-defined spinner: title, message and cancel flag come from args, in that
				// order.
				return showProgressFromArgs(act, args);
			case DIALOG_CANCELABLE_MESSAGE:
				dialog = createCancelableMessageDialogFromArgs(act, args);
				break;
			case DIALOG_HTML_VIEW:
				dialog = createHtmlDialog(act, args);
				break;
	        // Unknown ids give null, which the caller must be ready to handle.
	        default:
	            dialog = null;
        }

        return dialog;
	}
}
