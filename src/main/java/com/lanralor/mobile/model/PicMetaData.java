/*
 * Builds picture metadata from launch Bundle extras and carries it between components as a
 * Parcelable. fromBundle first checks the three required keys through findMissingKeys. If any are
 * missing, it returns an object whose errorMessage lists them. Otherwise it copies bundle values
 * into the held UploadVO and into the public form fields. applyLocation later stamps the device
 * fix and the distance to the target onto that same UploadVO and returns it. The Parcel
 * constructor and writeToParcel must read and write fields in the same order, with the UploadVO
 * nested as its own Parcelable.
 */
package com.lanralor.mobile.model;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PicMetaData implements Parcelable{

	/**
	 * Keys that must all be present for fromBundle to read anything; findMissingKeys checks
	 * exactly these. The constants named here are declared below, which works because they are
	 * compile-time constant strings.
	 */
	public static String[] lanralorKeys = new String[] {
		PicMetaData.PICMETADATA_LANRALOR_OEM_CODE,
		PicMetaData.PICMETADATA_LANRALOR_APIKEY,
		PicMetaData.PICMETADATA_LANRALOR_UPLOAD_URL
	};
	
	private static final String PICMETADATA_LANRALOR_OEM_CODE   = "LANRALOR_OEM_CODE";
	private static final String PICMETADATA_LANRALOR_APIKEY     = "LANRALOR_API_KEY";
	private static final String PICMETADATA_LANRALOR_UPLOAD_URL = "LANRALOR_UPLOAD_URL";

	/**
	 * Prefix for the numbered attribute keys; fromBundle appends 1 through 30, so ATTRIBUTE_1
	 * fills attribute slot 0.
	 */
	private static final String PICMETADATA_ATTRIBUTE_ = "ATTRIBUTE_";

	private static final String PICMETADATA_KEY_5 = "KEY_5";

	private static final String PICMETADATA_KEY_4 = "KEY_4";

	private static final String PICMETADATA_KEY_3 = "KEY_3";

	private static final String PICMETADATA_KEY_2 = "KEY_2";

	private static final String PICMETADATA_KEY_1 = "KEY_1";

	/**
	 * Groups the survey and target keys; unlike lanralorKeys, these are not checked by
	 * findMissingKeys, so any of them may be absent.
	 */
	public static String[] surveyKeys = new String[] {
		PicMetaData.PICMETADATA_SURVEY_TEMPLATE_ID,
		PicMetaData.PICMETADATA_SURVEY_TEMPLATE_JSON,
		PicMetaData.PICMETADATA_SURVEY_ID,
		PicMetaData.PICMETADATA_TARGET_LATITUDE,
		PicMetaData.PICMETADATA_TARGET_LONGITUDE
	};

	private static final String PICMETADATA_SURVEY_TEMPLATE_ID = "SURVEY_TEMPLATE_ID";
	private static final String PICMETADATA_SURVEY_TEMPLATE_JSON = "SURVEY_TEMPLATE_JSON";
	private static final String PICMETADATA_SURVEY_ID = "SURVEY_ID";
	private static final String PICMETADATA_TARGET_LATITUDE = "TARGET_LATITUDE";
	private static final String PICMETADATA_TARGET_LONGITUDE = "TARGET_LONGITUDE";

	/**
	 * Optional int keys; when they are absent, fromBundle keeps the field default of 100.
	 */
	private static final String PICMETADATA_CERTIFIED_ACCURACY_FEET = "CERTIFIED_ACCURACY_FEET";
	private static final String PICMETADATA_CERTIFIED_RANGE_FEET = "CERTIFIED_RANGE_FEET";

	private static final String PICMETADATA_CLIENT_CODE = "CLIENT_CODE";
	private static final String PICMETADATA_EVIDENCE_TYPE = "EVIDENCE_TYPE";
	private static final String PICMETADATA_CREATED_BY = "CREATED_BY";
	private static final String PICMETADATA_CREATED_BY_SUB_USER = "CREATED_BY_SUBUSER";
	/**
	 * The bundle key read into upload.source is BROKER, not SOURCE, so senders must use that name.
	 */
	private static final String PICMETADATA_SOURCE = "BROKER";
	private static final String PICMETADATA_PARENT_ID = "PARENT_ID";
	private static final String PICMETADATA_DEPENDENCY_ID = "DEPENDENCY_ID";
	private static final String PICMETADATA_SURVEY_QUESTION_ID = "SURVEY_QUESTION_ID";
	private static final String PICMETADATA_UPLOAD_STATUS = "UPLOAD_STATUS";

	private static final String PICMETADATA_TEXT_1 = "TEXT_1";
	private static final String PICMETADATA_TEXT_2 = "TEXT_2";
	private static final String PICMETADATA_TEXT_3 = "TEXT_3";
	private static final String PICMETADATA_LIST_1 = "LIST_1";
	/**
	 * The bundle key names end in INITIAL_SELECTED_INDEX, although the constants say
	 * INITIAL_VALUE.
	 */
	private static final String PICMETADATA_LIST_1_INITIAL_VALUE = "LIST_1_INITIAL_SELECTED_INDEX";
	private static final String PICMETADATA_LIST_1_VALUES = "LIST_1_VALUES";
	private static final String PICMETADATA_LIST_2 = "LIST_2";
	private static final String PICMETADATA_LIST_2_INITIAL_VALUE = "LIST_2_INITIAL_SELECTED_INDEX";
	private static final String PICMETADATA_LIST_2_VALUES = "LIST_2_VALUES";


	/** Target coordinates; parsed into targetLocation when both are set */
	public String targetLatitude;
	public String targetLongitude;
	
	/** Upload record filled from the bundle */
	private UploadVO upload;
	
	/**
	 * Not read from the bundle; applyLocation copies it onto the upload, so it must be set before
	 * that call to be kept.
	 */
	public String notes;
	public String text1;
	public String text2;
	public String text3;
	/**
	 * list1 and list2 come from getStringArrayList, and the value lists come from getSerializable;
	 * any of the four is null when its key is absent.
	 */
	public ArrayList list1;
	public ArrayList list2;
	public ArrayList list1Values;
	public ArrayList list2Values;
	/**
	 * Stays 0 when the bundle lacks the index key, because getInt defaults to 0.
	 */
	public int list1InitialSelectedIndex = 0;
	public int list2InitialSelectedIndex = 0;

	public int certifiedAccuracyFeet = 100;
	public int certifiedRangeFeet = 100;

	/**
	 * fromBundle sets this only when a required key is missing; callers tell success from failure
	 * by checking it.
	 */
	public String errorMessage;
	/**
	 * fromBundle builds targetLocation; location is only filled by unparceling in this class.
	 */
	public Location targetLocation;
	public Location location;

	/**
	 * Raw Creator that delegates to PicMetaDataCreator, which calls the package-private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new PicMetaDataCreator();

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field. The upload read here is null if null was written, which is
	 * why most getters check it.
	 */
	PicMetaData(Parcel in) {
		upload = in.readParcelable(UploadVO.class.getClassLoader());
		targetLocation = in.readParcelable(Location.class.getClassLoader());
		targetLatitude = in.readString();
		targetLongitude = in.readString();
		notes = in.readString();
		location = in.readParcelable(Location.class.getClassLoader());
		text1 = in.readString();
		text2 = in.readString();
		text3 = in.readString();
		list1 = in.readArrayList(ArrayList.class.getClassLoader());
		list2 = in.readArrayList(ArrayList.class.getClassLoader());
		list1Values = in.readArrayList(ArrayList.class.getClassLoader());
		list2Values = in.readArrayList(ArrayList.class.getClassLoader());
		list1InitialSelectedIndex = in.readInt();
		list2InitialSelectedIndex = in.readInt();
		certifiedAccuracyFeet = in.readInt();
		certifiedRangeFeet = in.readInt();
		errorMessage = in.readString();
	}public PicMetaData() {
		// The no-argument path always has an upload, so fromBundle and applyLocation can write to
		// it directly.
		upload = new UploadVO();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Reads upload without a null check, so it depends on upload being set, as it is after the
	 * no-argument constructor.
	 */
	public String getKey1Direct() {
		return upload.key1;
	}

	public String getOemCode(){
		return upload != null ? upload.oemCode : null;
	}public UploadVO getUpload(){
		return upload;
	}
	/**
	 * 
	 * @param location the current location, may be null
	 * @param targetLocation optional location to measure the distance to
	 * @return the upload with the location fields applied
	 */
	public UploadVO applyLocation(Location location, Location targetLocation){
		// A fresh UUID on each call gives every applied capture its own identifier, even when the
		// same metadata object is reused.
		upload.generateUUID();
		// Reset first so values from an earlier call never survive a call with no location; -1
		// marks that no distance was measured.
		upload.locationDifference = -1;
		upload.gpsLatitude = null;
		upload.gpsLongitude = null;
		upload.gpsTimestamp = null;
		upload.gpsAccuracy = null;
		upload.notes = notes;

		if(location != null){
			upload.gpsLatitude = Double.toString(location.getLatitude());
			upload.gpsLongitude = Double.toString(location.getLongitude());
			upload.gpsTimestamp = Long.toString(location.getTime());
			upload.gpsAccuracy = Float.toString(location.getAccuracy());
			if(targetLocation != null){
				// distanceTo gives meters as a float and the cast truncates, so 12.9 m is stored
				// as 12. It uses the targetLocation argument, not the field of the same name.
				upload.locationDifference = (int) location.distanceTo(targetLocation);
			}
		}
		// Returns the held object itself, so the caller and getUpload see the same instance.
		return upload;
	}	
	/** Maps an upper snake case name such as SURVEY_TEMPLATE_ID to the matching public field of UploadVO. */
	public static Field findUploadField(String uploadFieldName) throws NoSuchFieldException {
		// Example: KEY_1 lowercases and splits to key and 1; the one-character word is just
		// uppercased, giving key1. getField finds only public fields, so UUID fails with
		// NoSuchFieldException because uuid is private.
		String[] words = uploadFieldName.toLowerCase().split("_");
		StringBuilder fieldNameBuilder = new StringBuilder(words[0]);
		for(int i = 1; i < words.length; i++){
			String word = words[i];
			if(word.length() > 1){
				word = word.substring(0, 1).toUpperCase()
						+ word.substring(1);
			}else{
				word = word.toUpperCase();
			}
			fieldNameBuilder.append(word);
		}
		return UploadVO.class.getField(fieldNameBuilder.toString());
	}
	/**
	 * Returns an empty string when every required key is present, the null-bundle text for a null
	 * bundle, or each missing key with a leading space. For example, a bundle without the API key
	 * and upload URL gives " LANRALOR_API_KEY LANRALOR_UPLOAD_URL".
	 */
	public static String findMissingKeys(Bundle bundle){
		String missingKeys = "";
		if(bundle == null){
			missingKeys = " null bundle ";
		}else{
			for(String key : lanralorKeys){
				if(!bundle.containsKey(key)){
					missingKeys += " " + key;
				}
			}
		}
		return missingKeys;
	}
	/**
	 * Returns null only for a null bundle; otherwise it always returns an object. When a required
	 * key is missing, errorMessage is set and no other fields are read, so callers must check
	 * errorMessage.
	 */
	public static PicMetaData fromBundle(Bundle bundle) {
		PicMetaData metaData = null;
		Bundle extras = bundle;
		if(bundle == null){
			metaData = null;
		}else{
			metaData = new PicMetaData();
			UploadVO upload = metaData.upload;
			String missingKeys = findMissingKeys(extras);
			if(TextUtils.isEmpty(missingKeys)){
				upload.oemCode = extras.getString(PICMETADATA_LANRALOR_OEM_CODE);
				upload.clientCode = extras.getString(PicMetaData.PICMETADATA_CLIENT_CODE);
				upload.evidenceType = extras.getString(PicMetaData.PICMETADATA_EVIDENCE_TYPE);
				upload.lanralorApiKey = extras.getString(PICMETADATA_LANRALOR_APIKEY);
				upload.uploadUrl = extras.getString(PICMETADATA_LANRALOR_UPLOAD_URL);
				upload.createdBy = extras.getString(PicMetaData.PICMETADATA_CREATED_BY);
				upload.createdBySubUser = extras.getString(PicMetaData.PICMETADATA_CREATED_BY_SUB_USER);
				upload.source = extras.getString(PicMetaData.PICMETADATA_SOURCE);
				upload.parentId = extras.getString(PicMetaData.PICMETADATA_PARENT_ID);
				upload.dependencyId = extras.getString(PicMetaData.PICMETADATA_DEPENDENCY_ID);
				upload.surveyTemplateId = extras.getString(PicMetaData.PICMETADATA_SURVEY_TEMPLATE_ID);
				upload.surveyQuestionId = extras.getString(PicMetaData.PICMETADATA_SURVEY_QUESTION_ID);
				metaData.targetLatitude = extras.getString(PicMetaData.PICMETADATA_TARGET_LATITUDE);
				metaData.targetLongitude = extras.getString(PicMetaData.PICMETADATA_TARGET_LONGITUDE);
				// The target is built only when both coordinates are non-empty; a value that
				// Double.parseDouble rejects is caught, so reading of the remaining keys
				// continues.
				if(!TextUtils.isEmpty(metaData.targetLatitude)
						&& !TextUtils.isEmpty(metaData.targetLongitude)){
					try{
						metaData.targetLocation = new Location("WorkOrder");
						metaData.targetLocation.setLatitude(Double.parseDouble(metaData.targetLatitude));
						metaData.targetLocation.setLongitude(Double.parseDouble(metaData.targetLongitude));
					}catch(NumberFormatException nfe){

					}
				}
				// Passing the current field as the default keeps 100 when the key is absent.
				metaData.certifiedAccuracyFeet = extras.getInt(PicMetaData.PICMETADATA_CERTIFIED_ACCURACY_FEET, metaData.certifiedAccuracyFeet);
				metaData.certifiedRangeFeet = extras.getInt(PicMetaData.PICMETADATA_CERTIFIED_RANGE_FEET, metaData.certifiedRangeFeet);
				upload.key1 = extras.getString(PICMETADATA_KEY_1);
				upload.key2 = extras.getString(PICMETADATA_KEY_2);
				upload.key3 = extras.getString(PICMETADATA_KEY_3);
				upload.key4 = extras.getString(PICMETADATA_KEY_4);
				upload.key5 = extras.getString(PICMETADATA_KEY_5);
				// Checked first so an absent key keeps the constructor's STATUS_PENDING_UPLOAD
				// instead of being overwritten with null.
				if(extras.containsKey(PICMETADATA_UPLOAD_STATUS)){
					upload.uploadStatus = extras.getString(PICMETADATA_UPLOAD_STATUS);
				}
				// Bundle keys are one-based and slots zero-based: ATTRIBUTE_1 goes to slot 0 and
				// ATTRIBUTE_30 to slot 29, and absent keys leave their slot null. The bound of 30
				// matches the 30-slot array that UploadVO allocates.
				for(int attributeIndex = 0; attributeIndex < 30; attributeIndex ++){
					String attrName = PICMETADATA_ATTRIBUTE_ + String.valueOf(attributeIndex + 1);
					if(extras.containsKey(attrName)){
						upload.setAttribute(attributeIndex, extras.getString(attrName));
					}
				}
				metaData.text1 = extras.getString(PicMetaData.PICMETADATA_TEXT_1);
				metaData.text2 = extras.getString(PicMetaData.PICMETADATA_TEXT_2);
				metaData.text3 = extras.getString(PicMetaData.PICMETADATA_TEXT_3);

				metaData.list1 = extras.getStringArrayList(PicMetaData.PICMETADATA_LIST_1);
				// The getSerializable result is cast unchecked, so a value of another type under
				// this key throws ClassCastException here.
				metaData.list1Values = (ArrayList<String>) extras.getSerializable(PicMetaData.PICMETADATA_LIST_1_VALUES);
				metaData.list1InitialSelectedIndex = extras.getInt(PicMetaData.PICMETADATA_LIST_1_INITIAL_VALUE);
				metaData.list2InitialSelectedIndex = extras.getInt(PicMetaData.PICMETADATA_LIST_2_INITIAL_VALUE);
				metaData.list2 = extras.getStringArrayList(PicMetaData.PICMETADATA_LIST_2);
				metaData.list2Values = (ArrayList<String>) extras.getSerializable(PicMetaData.PICMETADATA_LIST_2_VALUES);
			}else{
				// On this path the upload keeps its constructor defaults and the form fields stay
				// unset.
				metaData.errorMessage = "Error, Required Keys Missing: " + missingKeys;
			}
		}
		return metaData;
	}
	/**
	 * @return key1 of the upload, or null if there is no upload
	 */
	public String getKey1() {
		return upload != null ? upload.key1 : null;
	}
	/**
	 * Same null handling as getKey1.
	 */
	public String getKey2() {
		return upload != null ? upload.key2 : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must mirror the Parcel constructor; upload and both locations go through
		// writeParcelable, which also records null.
		dest.writeParcelable(upload, flags);
		dest.writeParcelable(targetLocation, flags);
		dest.writeString(targetLatitude);
		dest.writeString(targetLongitude);
		dest.writeString(notes);
		dest.writeParcelable(location, flags);
		dest.writeString(text1);
		dest.writeString(text2);
		dest.writeString(text3);
		dest.writeList(list1);
		dest.writeList(list2);
		dest.writeList(list1Values);
		dest.writeList(list2Values);
		dest.writeInt(list1InitialSelectedIndex);
		dest.writeInt(list2InitialSelectedIndex);
		dest.writeInt(certifiedAccuracyFeet);
		dest.writeInt(certifiedRangeFeet);
		dest.writeString(errorMessage);
	}


}
