/*
 * Default ActionHandler that builds survey launch intents from the work order and service content
 * providers and from shared preferences. createWorkOrderIntent loads a work order and a service by
 * id. createSurveyIntent finds or receives the service record, asks the registered handler for
 * base extras through buildExtras, then adds survey overrides. buildExtras flattens the work
 * order, the optional service, sibling services and evidence types into a Bundle. Calls between
 * these methods go through HandlerRegistry, so a replaced handler changes the results.
 * getServiceKeys returns the same five keys that buildExtras puts under KEY_1 to KEY_5.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.model.ConfigKey;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SurveyActionHandler implements ActionHandler {

	/**
	 * Returns the fourth column of the first SurveyProvider row matching the template id. It
	 * returns null when the id is null, nothing matches or the query yields no cursor.
	 */
	public static String getSurveyTemplate(Context ctx, String surveyTemplateId) {
		String template = null;
		if (surveyTemplateId != null) {
			Cursor cursor = ctx.getContentResolver().query(
					SurveyProvider.contentUri,
					null,
					"surveyTemplateId=?",
					new String[] { surveyTemplateId },
					null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					template = cursor.getString(3);
				}
				
				cursor.close();
			}
		}
		
		return template;
	}
	
	@Override
	public int isSurveyRequired(Bundle extras, Object data) {
		// Only the template id decides the answer: a missing or empty SURVEY_TEMPLATE_ID gives 0
		// and any other value gives 1. data is not read.
		String templateId = extras.getString("SURVEY_TEMPLATE_ID");
		boolean required = !TextUtils.isEmpty(templateId);
		
		return required ? 1 : 0;
	}

	@Override
	public Intent createSurveyIntent(Context ctx, Object... data) {
		
		Intent intent = null;
		
		WorkOrder workOrder;
		ServiceRecord serviceRecord = null;
		
		try {
			// The first argument must be a WorkOrder; a wrong type becomes
			// InvalidParameterException.
			workOrder = (WorkOrder) data[0];
		} catch (ClassCastException e) {
			throw new InvalidParameterException();
		}
	
		// Two arguments supply the service record directly, and more than two are rejected. With
		// one argument the method searches that work order's services that have a survey template.
		if (data.length == 2) {
			try {
				serviceRecord = (ServiceRecord) data[1];
			} catch (Exception e) {
				throw new InvalidParameterException();
			}
		} else if (data.length > 2) {
			throw new InvalidParameterException();
		} else {
			Cursor cursor = ctx.getContentResolver().query(ServiceProvider.contentUri,
					null,
					"workOrderId=? AND surveyTemplateId IS NOT NULL",
					new String[] { workOrder.workOrderId },
					null);
	
			// Only an unambiguous match is used. With zero or several such services, serviceRecord
			// stays null and the method returns null.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				
				serviceRecord = ServiceProvider.fromCursor(cursor);
			}
			cursor.close();

		}
		
		if (serviceRecord != null) {
			// When not configured, accuracy defaults to 300 feet and range to 1500 feet. Other
			// missing settings become null extras.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String url = prefs.getString(ConfigKey.lanralor_upload_url.toString(), null);
			String oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);
			String apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
			String createdBy = prefs.getString("created_by", null);
			String createdBySubuser = prefs.getString("created_by_subuser", null);
			String crewName = prefs.getString(ConfigKey.crew.toString(), null);
			Integer accuracyFeet = prefs.getInt(ConfigKey.certified_accuracy_feet.toString(), 300);
			Integer rangeFeet = prefs.getInt(ConfigKey.certified_range_feet.toString(), 1500);
			
			// The action is the app's package name plus .EDIT_SURVEY, so the action name varies
			// with the package.
			intent = new Intent(ctx.getPackageName() + ".EDIT_SURVEY");
			
			// Base extras come from the registered handler. The puts below overwrite keys it set,
			// such as EVIDENCE_TYPE.
			Bundle extras = HandlerRegistry.getInstance().buildExtras(ctx, workOrder, serviceRecord);
	
			// survey specific overrides
			extras.putString("EVIDENCE_TYPE", "Survey");
			extras.putString("LANRALOR_UPLOAD_URL", url);
			extras.putString("UPLOAD_STATUS", "PENDING_SURVEY_COMPLETE");
			
			extras.putString("LANRALOR_API_KEY", apiKey);
			extras.putString("LANRALOR_OEM_CODE", oemCode);
	
			extras.putString("CREATED_BY", createdBy);
			extras.putString("CREATED_BY_SUBUSER", createdBySubuser);
			
			extras.putInt("CERTIFIED_ACCURACY_FEET", accuracyFeet);
			extras.putInt("CERTIFIED_RANGE_FEET", rangeFeet);
			extras.putString("ATTRIBUTE_18", crewName);
			
			// The business fields travel as one nested Bundle under BUSINESS_DATA, while the
			// template, the completion flag and the instructions are top-level extras.
			intent.putExtra("BUSINESS_DATA", extras);
			intent.putExtra("SURVEY_TEMPLATE", getSurveyTemplate(ctx, serviceRecord.surveyTemplateId));
			intent.putExtra("SURVEY_COMPLETE", serviceRecord.surveyComplete);
			// SERVICE_INSTRUCTIONS is left out rather than sent empty.
			if (!TextUtils.isEmpty(serviceRecord.serviceInstructions)) {
				intent.putExtra("SERVICE_INSTRUCTIONS", serviceRecord.serviceInstructions);
			}
		}
		
		return intent;
	}

	@Override
	public void addMenuItems(Context ctx, Menu menu, Object... data) {}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public Intent createWorkOrderIntent(Context ctx, Object... data) {
		String workOrderId, serviceId;
		// Expects a work order id, then a service id. Because every exception is caught, a wrong
		// type or fewer than two arguments both surface as InvalidParameterException.
		try {
			workOrderId = (String) data[0];
			serviceId = (String) data[1];
		} catch (Exception e) {
			throw new InvalidParameterException();
		}

		Intent intent = null;
		
		WorkOrder workOrder = null;
		ServiceRecord serviceRecord = null;
		
		Cursor cursor = ctx.getContentResolver().query(WorkOrderProvider.contentUri,
				null,
				"workOrderId=?",
				new String[] { workOrderId },
				null);
		// Only the first matching row is used, and the finally closes the cursor even if
		// fromCursor throws.
		try {
			if (cursor.moveToFirst()) {
				workOrder = WorkOrderProvider.fromCursor(cursor); 
			}
		} finally {
			cursor.close();
		}

		cursor = ctx.getContentResolver().query(ServiceProvider.contentUri,
				null,
				"serviceId=?",
				new String[] { serviceId },
				null);
		try {
			if (cursor.moveToFirst()) {
				serviceRecord = ServiceProvider.fromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
		
		// Both records must exist, otherwise null is returned. Passing both to createSurveyIntent
		// skips its own service lookup.
		if (workOrder != null && serviceRecord != null) {
			intent = HandlerRegistry.getInstance().createSurveyIntent(ctx, workOrder, serviceRecord);
		}
		
		return intent;
	}

	@Override
	public Bundle buildExtras(Context ctx, Object... data) {
		Bundle extras = new Bundle();

		UserInfo userInfo = UserInfo.getInstance(ctx);
		
		WorkOrder workOrder;
		ServiceRecord serviceRecord = null;
		
		// data[0] must be a WorkOrder, and an optional data[1] must be a ServiceRecord; a wrong
		// type becomes InvalidParameterException.
		try {
			workOrder = (WorkOrder) data[0];
			if (data.length > 1) {
				serviceRecord = (ServiceRecord) data[1];
			}
		} catch (ClassCastException e) {
			throw new InvalidParameterException();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		extras.putString("TARGET_LATITUDE", workOrder.latitude);
		extras.putString("TARGET_LONGITUDE", workOrder.longitude);

		// the work order id is the parent of the object
		extras.putString("PARENT_ID", workOrder.workOrderId);
		
		extras.putString("BROKER", workOrder.broker);
		extras.putString("CLIENT_CODE", workOrder.clientCode);
		
		// keys
		extras.putString("KEY_1", workOrder.workOrderId);
		extras.putString("KEY_2", workOrder.workOrderNumber);
		// KEY_3 to KEY_5 appear only when a service record is given. getServiceKeys returns the
		// same five values in this order.
		if (serviceRecord != null) {
			extras.putString("KEY_3", serviceRecord.serviceId);
			extras.putString("KEY_4", serviceRecord.serviceName);
			extras.putString("KEY_5", serviceRecord.attribute1);
		}

		// attributes
		extras.putString("ATTRIBUTE_1", workOrder.street);
		extras.putString("ATTRIBUTE_2", workOrder.address2);
		extras.putString("ATTRIBUTE_3", workOrder.city);
		extras.putString("ATTRIBUTE_4", workOrder.state);
		extras.putString("ATTRIBUTE_5", workOrder.zip);
		extras.putString("ATTRIBUTE_6", workOrder.attribute6);

		extras.putString("ATTRIBUTE_8", workOrder.attribute8);
		extras.putString("ATTRIBUTE_9", workOrder.attribute9);
		extras.putString("ATTRIBUTE_10", workOrder.attribute10);
		extras.putString("ATTRIBUTE_11", workOrder.attribute11);
		extras.putString("ATTRIBUTE_12", workOrder.attribute12);
		extras.putString("ATTRIBUTE_13", workOrder.attribute13);
		
		// text feedback
		String woLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");
		extras.putString("TEXT_1", woLabel);
		extras.putString("TEXT_2", workOrder.workOrderNumber);

		// address
		extras.putString("TEXT_3", workOrder.street + "\n" +
				workOrder.city + ", " + workOrder.state + 
				" " + workOrder.zip);
				
		// services of this work order number
		ArrayList<String> serviceNames = new ArrayList<String>();
		ArrayList<Map<String, String>> serviceValues = new ArrayList<Map<String, String>>();
		// Indexes 0 to 2 here are what the getString calls below read: name, id and attribute1.
		String[] projection = new String[] { "serviceName", // 0
				"serviceId", // 1
				"attribute1", // 2
		};
		
		// Matches on workOrderNumber, not workOrderId, so every service that shares the number is
		// listed.
		Cursor cursor = ctx.getContentResolver().query(ServiceProvider.contentUri,
				projection,
				"workOrderNumber=?",
				new String[] { workOrder.workOrderNumber },
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			while (!cursor.isAfterLast()) {
				serviceNames.add(cursor.getString(0));
				// Each row's map uses the same KEY_3 to KEY_5 names as a single service and sits
				// at the same index as its name in LIST_1.
				Map<String, String> keys = new HashMap<String, String>();
				keys.put("KEY_3", cursor.getString(1));
				keys.put("KEY_4", cursor.getString(0));
				keys.put("KEY_5", cursor.getString(2));
				serviceValues.add(keys);
				cursor.moveToNext();
			}
			cursor.close();
		}

		// LIST_1 and its values are left out entirely when no service matched.
		if (serviceNames.size() > 0) {
			extras.putStringArrayList("LIST_1", serviceNames);
			extras.putSerializable("LIST_1_VALUES", serviceValues);
		}

		ArrayList<String> evidenceTypeNames = new ArrayList<String>();
		ArrayList<Map<String, String>> evidenceTypeValues = new ArrayList<Map<String, String>>();
		if (userInfo.evidenceTypes != null) {
			for (int i = 0; i < userInfo.evidenceTypes.size(); i++) {
				String name = (String) userInfo.evidenceTypes.get(i);
				// Display names get an upper-case first letter, so before becomes Before. Null and
				// one-character names are left as they are, and the value map keeps the raw
				// string.
				if (name != null && name.length() > 1) {
					name = name.substring(0, 1).toUpperCase() + name.substring(1);
				}
				evidenceTypeNames.add(name);
				Map<String, String> keys = new HashMap<String, String>();
				keys.put("EVIDENCE_TYPE", (String) userInfo.evidenceTypes.get(i));
				evidenceTypeValues.add(keys);
			}
		}
		// With no evidence types, including a null list, Before and After are offered, so LIST_2
		// is never empty.
		if (evidenceTypeValues.size() == 0) {
			evidenceTypeNames.add("Before");
			evidenceTypeNames.add("After");

			Map<String, String> m = new HashMap<String, String>();
			m.put("EVIDENCE_TYPE", "Before");
			evidenceTypeValues.add(m);

			m = new HashMap<String, String>();
			m.put("EVIDENCE_TYPE", "After");
			evidenceTypeValues.add(m);
		}

		extras.putStringArrayList("LIST_2", evidenceTypeNames);
		extras.putSerializable("LIST_2_VALUES", evidenceTypeValues);

		return extras;
	}

	@Override
	public String[] getServiceKeys(Context ctx, Object... data) {
		// Slots follow KEY_1 to KEY_5 of buildExtras: work order id, work order number, service
		// id, service name and attribute1.
		String[] result = new String[5];
		
		ServiceRecord service;
		
		try {
			// A wrong type becomes InvalidParameterException.
			service = (ServiceRecord) data[0];
		} catch (ClassCastException e) {
			throw new InvalidParameterException();
		}
		
		result[0] = service.workOrderId;
		result[1] = service.workOrderNumber;
		result[2] = service.serviceId;
		result[3] = service.serviceName;
		result[4] = service.attribute1;

		return result;
	}

	@Override
	public void handleEvent(String event, Context ctx) {
		// do nothing
	}

}
