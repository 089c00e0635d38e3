/*
 * Gathers the app's data actions behind one object built from a Context: it counts and edits rows
 * in the uploads, work order and service content providers, builds the extras bundles for the
 * picture and completion flows, and starts activities. Each method reads the default
 * SharedPreferences or the stored context's ContentResolver by itself, so calls need no set order.
 * Marking a work order complete ties these together: it checks held-back uploads, writes a
 * completion upload row, clears the work order's unpublished flag and broadcasts to UploadService
 * so it checks for uploads.
 */
package com.lanralor.mobile.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.LanralorPreferences;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.workorder.view.CreateWorkOrderActivity;

import java.util.ArrayList;
import java.util.List;

public class LanralorController {
	private Context context=null;
	private SharedPreferences prefs;
	


	public LanralorController(Context ctx) {
		this.context=ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}


	/**
	 * Counts upload rows by status group: 0 for error or version rows, 1 for rows still waiting, 2
	 * for finished or completion rows. Only the _id column is fetched and the result is the
	 * cursor's row count.
	 */
	public int countUploads(int type) {
		int count = 0;
		String selection = "fileType!=?";
		String[] selectionArgs = null;
		switch (type) {
		case 0:
			selection += " AND (uploadStatus LIKE ?  OR uploadStatus LIKE ?)";
			// Slot 0 stays null in each case and is filled once after the switch.
			selectionArgs = new String[] {null,
						"UPLOAD_ERROR",
						"VERSION"
					};
			break;		
		case 1:
			selection += " AND (uploadStatus LIKE ? OR uploadStatus LIKE ? OR uploadStatus LIKE ?)";
			selectionArgs = new String[] {null,
					"%PENDING_MARK_COMPLETE%",
					"%PENDING_SURVEY_COMPLETE%",
					"%PENDING_UPLOAD%"
				};
			break;
		case 2:
			// Group 2 also counts completion rows whatever their status.
			selection += " AND (uploadStatus LIKE ? OR fileType=?)";
			selectionArgs = new String[] {null,
					"%UPLOAD_COMPLETE%",
					"completion"
				};
			break;
		}
		// Every group excludes tracking rows here. For type 1 the query becomes fileType!=? AND
		// (uploadStatus LIKE ? OR uploadStatus LIKE ? OR uploadStatus LIKE ?) with args tracking,
		// %PENDING_MARK_COMPLETE%, %PENDING_SURVEY_COMPLETE%, %PENDING_UPLOAD%.
		selectionArgs[0] = "tracking";
		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(UploadsProvider.contentUri, new String[]{"_id"}, selection, selectionArgs, null);
		// A null cursor counts as zero.
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;		
	}	
	

	/**
	 * Deletes the given work orders and their service rows, matching workOrderId against an IN
	 * clause built from ids, and returns the rows removed from both providers added together.
	 */
	public int deleteWorkOrderRecords(Long[] ids)
	{
		int	numRows = 0;
		ContentResolver cr = context.getContentResolver();

		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> placeholders = new ArrayList<String>();
		DbUtils.buildInClauses(ids, params, placeholders);

		numRows += DbUtils.deleteRows(cr, WorkOrderProvider.contentUri, "workOrderId", params, placeholders);
		numRows += DbUtils.deleteRows(cr, ServiceProvider.contentUri, "workOrderId", params, placeholders);	
		
		return numRows;		
	}

	/**
	 * Builds an explicit intent for this package's TAKE_PICTURES action, with the work order
	 * extras and upload settings in one bundle under BUSINESS_DATA. When serviceName is given, the
	 * first service row with that work order id and name goes to buildExtras; with no match it
	 * stays null.
	 */
	public Intent createTakePicturesIntent(WorkOrder wo, int initialSelectedIndex, String serviceName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Intent takePicIntent = new Intent(this.context.getPackageName() + ".TAKE_PICTURES");
		takePicIntent.setPackage(this.context.getPackageName());
		takePicIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		ServiceRecord service = null;
		
		if (serviceName!=null) {
			Cursor serviceCur = context.getContentResolver().query(ServiceProvider.contentUri, null, "workOrderId=? AND serviceName=?", new String[]{wo.workOrderId, serviceName}, null);
			if (serviceCur.moveToFirst()) {
				service = ServiceProvider.fromCursor(serviceCur);
			}
			serviceCur.close();
		}
		android.os.Bundle bundle = HandlerRegistry.getInstance().buildExtras(this.context, wo, service);
		bundle.putInt("LIST_1_INITIAL_SELECTED_INDEX", initialSelectedIndex);
		bundle.putString("LANRALOR_API_KEY", prefs.getString(ConfigKey.lanralor_api_key.toString(), null));
		bundle.putString("LANRALOR_OEM_CODE", prefs.getString(ConfigKey.oem_code.toString(), null));
		bundle.putString("LANRALOR_UPLOAD_URL", prefs.getString(ConfigKey.lanralor_upload_url.toString(), null));
		bundle.putString("UPLOAD_STATUS", "PENDING_UPLOAD");
		bundle.putString("CREATED_BY", prefs.getString("created_by", null));
		bundle.putString("CREATED_BY_SUBUSER", prefs.getString("created_by_subuser", null));		
		// Accuracy and range fall back to 1500 and 300 feet when the preferences are unset.
		bundle.putInt("CERTIFIED_ACCURACY_FEET", prefs.getInt(ConfigKey.certified_accuracy_feet.toString(), 1500));
		bundle.putInt("CERTIFIED_RANGE_FEET", prefs.getInt(ConfigKey.certified_range_feet.toString(), 300));
		bundle.putString("ATTRIBUTE_18", prefs.getString("crew", null));
		
		takePicIntent.putExtra("BUSINESS_DATA", bundle);	
		return takePicIntent;
	}
	
	/**
	 * Returns false when the preferences screen could not be started, as reported by
	 * launchActivity.
	 */
	public boolean openPreferences() {
		return launchActivity(LanralorPreferences.class, null, null);
	}

	/**
	 * Returns false only when no activity handles the intent. A null intent shows the
	 * DIALOG_SERVICE_SELECT dialog instead and still returns true.
	 */
	public boolean launchPictureActivity(Activity caller, WorkOrder wo, ServiceRecord recordService)
	{
		boolean status = true;
		Intent intent = HandlerRegistry.getInstance().createSurveyIntent(this.context.getApplicationContext(), wo, recordService);
		try {
			if (intent != null) {
				// NEW_TASK lets startActivity run from a context that may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				// A finishing caller gets no dialog, since showing a dialog on a closing window
				// can throw.
				if (!caller.isFinishing()) {
					Dialog d = DialogFactory.getInstance(this.context).createDialog(DialogFactory.DIALOG_SERVICE_SELECT, caller, wo);
					if (d != null) {
						d.show();
					}
				}
			}
		} catch (ActivityNotFoundException e) {
			status = false;
		}
		return status;
	}

	/**
	 * Returns false with a toast when upload_pics_only_when_wo_complete is on and the work order
	 * has no held-back picture or Survey upload; otherwise returns true. Example: setting on, two
	 * rows with key1 equal to the work order id and status PENDING_MARK_COMPLETE give pendingCount
	 * 2, so completion goes ahead.
	 */
	public boolean markWorkOrderComplete(WorkOrder wo)
	{
		int pendingCount = 0;
		
		boolean upload_pics_only_when_wo_complete = prefs.getBoolean(ConfigKey.upload_pics_only_when_wo_complete.toString(),false);
		
		ContentResolver cr = context.getContentResolver();
		
		if (upload_pics_only_when_wo_complete) {
			// Held-back pictures or Survey rows of this work order.
			String selection = "key1=? AND (uploadStatus=? OR evidenceType=?)";
			String selectionArgs[] = new String[]{wo.workOrderId, "PENDING_MARK_COMPLETE", "Survey" };
		
			Cursor cur = cr.query(UploadsProvider.contentUri, null, selection , selectionArgs, null);

			if (cur != null) {
				pendingCount = cur.getCount();
				cur.close();
			}

			if (pendingCount <=0) {
				Toast.makeText(context, "Must take pictures first", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		String oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
		String apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		String lanralorUploadUrl = prefs.getString(ConfigKey.lanralor_upload_url.toString(), null);
		
		android.os.Bundle bundle = HandlerRegistry.getInstance().buildExtras(this.context, wo);
		
		bundle.putString("LANRALOR_OEM_CODE", oemCode);
		bundle.putString("LANRALOR_API_KEY", apiKey);
		bundle.putString("LANRALOR_UPLOAD_URL", lanralorUploadUrl);
		bundle.putString("UPLOAD_STATUS", "UPLOAD_COMPLETE");
		bundle.putString("CREATED_BY", prefs.getString("created_by", null));
		bundle.putString("CREATED_BY_SUBUSER", prefs.getString("created_by_subuser", null));
		bundle.putString("ATTRIBUTE_18", prefs.getString("crew", null));
		
		// DEPENDENCY_ID ties the completion upload to this work order only when uploads are held
		// back until completion.
		if (upload_pics_only_when_wo_complete) {
			bundle.putString("DEPENDENCY_ID",  wo.workOrderId);
		}			
		
		// The completion row is built from this bundle, then typed completion and Mark Complete
		// and queued as PENDING_UPLOAD, overriding the bundle's UPLOAD_COMPLETE status; the
		// timestamp is the current time in milliseconds.
		UploadVO upload = PicMetaData.fromBundle(bundle).applyLocation(null, null);
		upload.fileType = "completion";
		upload.gpsTimestamp = Long.toString(System.currentTimeMillis());
		upload.evidenceType = "Mark Complete";
		upload.uploadStatus = "PENDING_UPLOAD";
		ContentValues values = new ContentValues();
		values.put("uploadStatus", "PENDING_UPLOAD");
		// Held-back rows with the new row's key1 are released to PENDING_UPLOAD before the
		// completion row is inserted.
		String whereClause = "key1=? AND uploadStatus=?";
		cr.update(UploadsProvider.contentUri, values, whereClause, new String[]{upload.key1, "PENDING_MARK_COMPLETE"});			
		cr.insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(upload));

		values = new ContentValues();
		values.put("unpublished", Integer.valueOf(0));
		cr.update(WorkOrderProvider.contentUri, values, "workOrderId=?", new String[] {wo.workOrderId});

		
		// Asks UploadService to check for uploads now that new PENDING_UPLOAD rows exist.
		Intent intent = new Intent(UploadService.checkUploadsAction);
		intent.putExtra(UploadService.uploaderStatusAction, true);
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * Starts clazz in a new task and returns true only when startActivity does not throw
	 * ActivityNotFoundException; a null context returns false without trying. The bundle is
	 * attached under key only when it is non-null.
	 */
	public boolean launchActivity(@SuppressWarnings("rawtypes") Class clazz, Bundle extrasBundle, String key) {
		boolean status = false;
		if (context != null) {
			Intent intent = new Intent(context,clazz);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (extrasBundle!=null) {
				intent.putExtra(key, extrasBundle);
			}
			try {
				context.startActivity(intent);
				status = true;
			} catch (ActivityNotFoundException e) {
				// do nothing just return false
			}
		}
		return status; 
	}
	
	/**
	 * With no number the create screen opens with no extras; otherwise the number goes in a bundle
	 * under BUSINESS_DATA.
	 */
	public boolean openCreateWorkOrder(String workOrderNumber) {
		Bundle b = null;
		if (workOrderNumber != null) {
			b = new Bundle();
			b.putString("WORK_ORDER_NUMBER", workOrderNumber);
		}
		return launchActivity(CreateWorkOrderActivity.class, b, "BUSINESS_DATA");
	}
	

	/**
	 * Removes service rows before work order rows, both matched by workOrderNumber; the result
	 * counts only the work order rows deleted.
	 */
	public int deleteWorkOrder(String workOrderNumber) {				
		ContentResolver cr = context.getContentResolver();
		cr.delete(ServiceProvider.contentUri,  "workOrderNumber=?", new String[] {workOrderNumber});
		return cr.delete(WorkOrderProvider.contentUri,  "workOrderNumber=?", new String[] {workOrderNumber});
	}
	
    /**
     * Scans every installed application for one fixed scanner package name, stopping at the first
     * match; returns false when none is found.
     */
    public boolean hasQrScanner()
    {
    	boolean isInstalled = false;
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : appList) {
            if (ai.packageName.equals("com.google.zxing.client.android")) {
            	Log.d("LanralorController", "QR Scanner installed: com.google.zxing.client.android");
            	isInstalled = true;
            	break;
            }
        }
        return isInstalled;
    }	

    /**
     * Returns the first work order with the given number, or null for an empty string, no match or
     * a null cursor; the number must not be null.
     */
    public WorkOrder findWorkOrder(String workOrderNumber)
	{
    	if (!workOrderNumber.equals("")) {
            String[] args = { workOrderNumber };
            String where = "workOrderNumber=?";
            Cursor cur = context.getContentResolver().query(WorkOrderProvider.contentUri, null, where, args, null);
            WorkOrder wo = null;
            if (cur != null) {
                if (cur.moveToFirst()) {
                	wo = WorkOrderProvider.fromCursor(cur);
                }
                cur.close();
            }
            return wo;
        }
        return null;
	}	

	
}
