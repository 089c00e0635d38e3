/*
 * Holds one upload record: file and server details, GPS fields, keys, 30 numbered attributes and
 * status. Each new instance starts with a random UUID and pending status. PicMetaData fills it
 * from bundle data and location, and genKey0 packs the location fields into key0.
 * uploadToContentValues maps the record to named columns. The Parcel constructor and writeToParcel
 * carry it between components in one fixed field order.
 */
package com.lanralor.mobile.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanralor.mobile.util.CryptoUtil;

public class UploadVO implements Parcelable {

	/**
	 * Size of attributes; the constructor allocates this many slots, and uploadToContentValues
	 * reads indices 0 through 29.
	 */
	private static final int NUM_ATTRIBUTES = 30;
	/**
	 * Values for uploadStatus; a new instance starts at STATUS_PENDING_UPLOAD.
	 */
	public static final String STATUS_VERSION_ERROR = "VERSION";
	public static final String STATUS_UPLOAD_ERROR = "UPLOAD_ERROR";
	public static final String STATUS_UPLOAD_COMPLETE = "UPLOAD_COMPLETE";
	public static final String STATUS_PENDING_SURVEY_COMPLETE = "PENDING_SURVEY_COMPLETE";
	public static final String STATUS_PENDING_MARK_COMPLETE = "PENDING_MARK_COMPLETE";
	public static final String STATUS_PENDING_UPLOAD = "PENDING_UPLOAD";
	public static final String SURVEY = "survey";
	public static final String PICTURE = "picture";
	public static final String COMPLETION = "completion";
	public static final String CSR = "csr";
	public static final String TRACKING = "tracking";
	public static final String CSR_LOC_SRC_NONE = "none";
	public static final String CSR_LOC_SRC_EXIFGPS = "EXIFGPS";
	public static final String CSR_MAP_LOC_SRC_WORKSTREAM = "workstream";
	public int _id;
	public String[] attributes;
	public String bucketId;
	public String clientCode;
	public int failureCount;
	public String filePath;
	public String fileType;
	public String uploadUrl;
	public String oemCode;
	public String evidenceType;
	public String notes;
	/**
	 * -1 means no distance was computed; otherwise applyLocation stores whole meters here.
	 */
	public int locationDifference = -1;
	public String gpsLatitude;
	public String gpsLongitude;
	public String gpsTimestamp;
	public String gpsAccuracy;
	public String key0;
	public String key1;
	public String key2;
	public String key3;
	public String key4;
	public String key5;

	public String createdBy;
	public String createdBySubUser;
	public String securitySignature;
	public long recNo = -1;

	public String email;
	public String password;

	/**
	 * Parceled in slot 0 of a three-element boolean array.
	 */
	public boolean tainted = false;
	public String errorMsg;
	public String uploadStatus;
	/**
	 * Private, so findUploadField's getField lookup cannot reach it; access goes through getUUID
	 * and setUUID.
	 */
	private String uuid;
	public String parentId;
	public String dependencyId;
	public String lanralorApiKey;
	public String surveyTemplateId;
	public String surveyQuestionId;
	public String surveyAnswerJson;
	public String source;
	public static final Parcelable.Creator CREATOR = new UploadVOCreator();

	/**
	 * Every new record gets a random UUID, pending status and 30 null attributes.
	 */
	public UploadVO() {
		uuid = UUID.randomUUID().toString();
		uploadStatus = STATUS_PENDING_UPLOAD;
		attributes = new String[NUM_ATTRIBUTES];
	}

	/**
	 * Must read in exactly the order writeToParcel writes; inserting a field on one side only
	 * misaligns every later value.
	 */
	UploadVO(Parcel in) {
		filePath = in.readString();
		uploadUrl = in.readString();
		oemCode = in.readString();
		evidenceType = in.readString();
		locationDifference = in.readInt();
		gpsLatitude = in.readString();
		gpsLongitude = in.readString();
		gpsTimestamp = in.readString();
		gpsAccuracy = in.readString();
		notes = in.readString();
		key0 = in.readString();
		key1 = in.readString();
		key2 = in.readString();
		key3 = in.readString();
		key4 = in.readString();
		key5 = in.readString();
		attributes = in.createStringArray();
		createdBy = in.readString();
		createdBySubUser = in.readString();
		securitySignature = in.readString();
		recNo = in.readLong();
		email = in.readString();
		password = in.readString();
		fileType = in.readString();
		// readBooleanArray fills a caller-supplied array whose length must equal the written one,
		// so both sides use length 3, although only slot 0 is used.
		boolean[] booleanFields = new boolean[3];
		in.readBooleanArray(booleanFields);
		tainted = booleanFields[0];
		errorMsg = in.readString();
		uploadStatus = in.readString();
		failureCount = in.readInt();
		uuid = in.readString();
		parentId = in.readString();
		dependencyId = in.readString();
		lanralorApiKey = in.readString();
		surveyTemplateId = in.readString();
		surveyQuestionId = in.readString();
		surveyAnswerJson = in.readString();
		source = in.readString();
		clientCode = in.readString();
		bucketId = in.readString();
		_id = in.readInt();
	}
	/**
	 * Column names mostly match field names, but uploadUrl goes to lanralorUploadUrl and
	 * surveyAnswerJson to surveyAnswerJSON. _id, failureCount and tainted are not put. attributes
	 * must hold at least 30 slots, since indices 0 to 29 are read directly.
	 */
	public static ContentValues uploadToContentValues(UploadVO upload) {
		ContentValues values = new ContentValues();
		values.put("filePath", upload.filePath);
		values.put("lanralorUploadUrl", upload.uploadUrl);
		values.put("oemCode", upload.oemCode);
		values.put("clientCode", upload.clientCode);
		values.put("evidenceType", upload.evidenceType);
		values.put("gpsLatitude", upload.gpsLatitude);
		values.put("gpsLongitude", upload.gpsLongitude);
		values.put("gpsTimestamp", upload.gpsTimestamp);
		values.put("gpsAccuracy", upload.gpsAccuracy);
		values.put("notes", upload.notes);
		values.put("key0", upload.key0);
		values.put("key1", upload.key1);
		values.put("key2", upload.key2);
		values.put("key3", upload.key3);
		values.put("key4", upload.key4);
		values.put("key5", upload.key5);
		// Columns are one-based: attribute1 holds slot 0, the same offset getAttribute uses.
		values.put("attribute1", upload.attributes[0]);
		values.put("attribute2", upload.attributes[1]);
		values.put("attribute3", upload.attributes[2]);
		values.put("attribute4", upload.attributes[3]);
		values.put("attribute5", upload.attributes[4]);
		
		values.put("attribute6", upload.attributes[5]);
		values.put("attribute7", upload.attributes[6]);
		values.put("attribute8", upload.attributes[7]);
		values.put("attribute9", upload.attributes[8]);
		values.put("attribute10", upload.attributes[9]);

		values.put("attribute11", upload.attributes[10]);
		values.put("attribute12", upload.attributes[11]);
		values.put("attribute13", upload.attributes[12]);
		values.put("attribute14", upload.attributes[13]);
		values.put("attribute15", upload.attributes[14]);

		values.put("attribute16", upload.attributes[15]);
		values.put("attribute17", upload.attributes[16]);
		values.put("attribute18", upload.attributes[17]);
		values.put("attribute19", upload.attributes[18]);
		values.put("attribute20", upload.attributes[19]);

		values.put("attribute21", upload.attributes[20]);
		values.put("attribute22", upload.attributes[21]);
		values.put("attribute23", upload.attributes[22]);
		values.put("attribute24", upload.attributes[23]);
		values.put("attribute25", upload.attributes[24]);

		values.put("attribute26", upload.attributes[25]);
		values.put("attribute27", upload.attributes[26]);
		values.put("attribute28", upload.attributes[27]);
		values.put("attribute29", upload.attributes[28]);
		values.put("attribute30", upload.attributes[29]);

		values.put("createdBy", upload.createdBy);
		values.put("createdBySubUser", upload.createdBySubUser);
		values.put("recNo", upload.recNo);
		values.put("securitySignature", upload.securitySignature);
		values.put("email", upload.email);
		values.put("password", upload.password);
		values.put("locationDifference", upload.locationDifference);
		values.put("fileType", upload.fileType);
		values.put("uploadStatus", upload.uploadStatus);
		values.put("errorMsg", upload.errorMsg);
		values.put("uuid", upload.uuid);
		values.put("parentId", upload.parentId);
		values.put("dependencyId", upload.dependencyId);
		values.put("lanralorApiKey", upload.lanralorApiKey);
		values.put("surveyTemplateId", upload.surveyTemplateId);
		values.put("surveyQuestionId", upload.surveyQuestionId);
		values.put("surveyAnswerJSON", upload.surveyAnswerJson);
		values.put("bucketId", upload.bucketId);
		values.put("source", upload.source);
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Stores the location fields as JSON, passed through CryptoUtil with the
	 * given key, in key0.
	 */
	public void genKey0(String secureKey) {
		// key0 is a snapshot of the fields at call time, so call this after applyLocation and
		// after securitySignature is set. Later changes are not reflected until it is called
		// again.
		JSONObject json = new JSONObject();
		try {
			json.put("gpsLatitude", gpsLatitude);
			json.put("gpsLongitude", gpsLongitude);
			json.put("gpsTimestamp", gpsTimestamp);
			json.put("gpsAccuracy", this.gpsAccuracy);
			json.put("locationDifference", locationDifference);
			json.put("securitySignature", securitySignature);
		} catch (JSONException je) {
		}
		// Runs even if a put failed, so the result covers whatever entries were added before the
		// exception.
		key0 = CryptoUtil.encryptDESede(secureKey, json.toString());
	}
	public void generateUUID() {
		uuid = UUID.randomUUID().toString();
	}
	public String getAttribute(int i) {
		// One-based: getAttribute(1) returns slot 0 and getAttribute(30) returns slot 29, while 0,
		// negative values and 31 return null.
		if (i <= 0 || i > attributes.length) {
			return null;
		}
		return attributes[i - 1];
	}
	/**
	 * @return key1, used as the picture title
	 */
	public String getPicTitle() {
		return key1;
	}
	public String getUUID() {
		return uuid;
	}
	public void setAttribute(int i, String val) {
		// Zero-based, unlike getAttribute, so a value set with setAttribute(0, v) is read back by
		// getAttribute(1). Out-of-range indices are ignored without error.
		if (i < 0 || i >= attributes.length) {
			return;
		}
		attributes[i] = val;
	}
	public void setUUID(String input) {
		// Replaces the identifier; a later generateUUID, which applyLocation calls, overwrites it
		// again.
		uuid = input;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor field for field, including the nested boolean
		// array and the trailing _id.
		dest.writeString(filePath);
		dest.writeString(uploadUrl);
		dest.writeString(oemCode);
		dest.writeString(evidenceType);
		dest.writeInt(locationDifference);
		dest.writeString(gpsLatitude);
		dest.writeString(gpsLongitude);
		dest.writeString(gpsTimestamp);
		dest.writeString(gpsAccuracy);
		dest.writeString(notes);
		dest.writeString(key0);
		dest.writeString(key1);
		dest.writeString(key2);
		dest.writeString(key3);
		dest.writeString(key4);
		dest.writeString(key5);
		dest.writeStringArray(attributes);
		dest.writeString(createdBy);
		dest.writeString(createdBySubUser);
		dest.writeString(securitySignature);
		dest.writeLong(recNo);
		dest.writeString(email);
		dest.writeString(password);
		dest.writeString(fileType);
		// Length 3 matches the reader; slots 1 and 2 are always written as false.
		boolean[] booleanFields = new boolean[3];
		booleanFields[0] = tainted;
		dest.writeBooleanArray(booleanFields);
		dest.writeString(errorMsg);
		dest.writeString(uploadStatus);
		dest.writeInt(failureCount);
		dest.writeString(uuid);
		dest.writeString(parentId);
		dest.writeString(dependencyId);
		dest.writeString(lanralorApiKey);
		dest.writeString(surveyTemplateId);
		dest.writeString(surveyQuestionId);
		dest.writeString(surveyAnswerJson);
		dest.writeString(source);
		dest.writeString(clientCode);
		dest.writeString(bucketId);
		dest.writeInt(_id);
	}

}
