/*
 * Tests PicMetaData.fromBundle, which turns the camera intent's BUSINESS_DATA extras into an
 * UploadVO plus capture settings. On success it fills the upload fields, the target location, the
 * range and accuracy in feet, and the LIST_2 options. When required keys are missing it sets only
 * errorMessage, naming them. The parcelled helper sends the result through a Parcel and back to
 * show the fields an intent extra keeps.
 */
package com.lanralor.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera's BUSINESS_DATA: what fromBundle reads, which required keys it names, and what a Parcel keeps. */
@RunWith(RobolectricTestRunner.class)
public class PicMetaDataTest
{
	@Test
	public void fromBundleReadsExtrasOrNamesMissingKeys() throws Exception
	{
		Bundle extras = new Bundle();
		extras.putString("LANRALOR_OEM_CODE", "OEM");
		extras.putString("LANRALOR_API_KEY", "KEY");
		extras.putString("LANRALOR_UPLOAD_URL", "http://127.0.0.1:8180/upload/");
		extras.putString("KEY_1", "WO-1");
		extras.putString("KEY_4", "Lawn");
		extras.putString("EVIDENCE_TYPE", "Survey");
		extras.putString("TARGET_LATITUDE", "30.5");
		extras.putString("TARGET_LONGITUDE", "-97.25");
		// Read as an int; certifiedAccuracyFeet has no extra and comes out as 100.
		extras.putInt("CERTIFIED_RANGE_FEET", 300);
		extras.putString("ATTRIBUTE_18", "crew A");
		extras.putStringArrayList("LIST_2", new ArrayList<String>(Arrays.asList("Before", "After")));
		HashMap<String, String> after = new HashMap<String, String>();
		after.put("EVIDENCE_TYPE", "After");
		// One map of upload field values for each LIST_2 option: index 1, "After", sets
		// EVIDENCE_TYPE to "After".
		extras.putSerializable("LIST_2_VALUES", new ArrayList<Object>(Arrays.asList(new HashMap<String, String>(), after)));
		extras.putInt("LIST_2_INITIAL_SELECTED_INDEX", 1);

		PicMetaData data = PicMetaData.fromBundle(extras);
		assertNull(data.errorMessage);
		UploadVO upload = data.getUpload();
		assertEquals("OEM", data.getOemCode());
		assertEquals("WO-1", data.getKey1());
		assertEquals("Lawn", upload.key4);
		assertEquals(30.5, data.targetLocation.getLatitude(), 0);
		assertEquals(300, data.certifiedRangeFeet);
		assertEquals(100, data.certifiedAccuracyFeet);
		assertEquals("crew A", upload.getAttribute(18));
		assertEquals("After", data.list2.get(1));
		assertEquals(1, data.list2InitialSelectedIndex);
		// With no UPLOAD_STATUS extra, the upload starts as PENDING_UPLOAD.
		assertEquals("PENDING_UPLOAD", upload.uploadStatus);
		PicMetaData copy = parcelled(data);
		assertEquals(300, copy.certifiedRangeFeet);
		assertEquals(100, copy.certifiedAccuracyFeet);
		assertEquals(1, copy.list2InitialSelectedIndex);
		// The option values name upload fields in upper snake case.
		assertEquals(UploadVO.class.getField("evidenceType"), PicMetaData.findUploadField("EVIDENCE_TYPE"));
		assertEquals(UploadVO.class.getField("key3"), PicMetaData.findUploadField("KEY_3"));

		extras.putString("UPLOAD_STATUS", "PENDING_SURVEY_COMPLETE");
		extras.putString("TARGET_LONGITUDE", "");
		// The UPLOAD_STATUS extra replaces the default, and an empty longitude leaves
		// targetLocation null.
		data = PicMetaData.fromBundle(extras);
		assertEquals("PENDING_SURVEY_COMPLETE", data.getUpload().uploadStatus);
		assertNull(data.targetLocation);

		extras.remove("LANRALOR_API_KEY");
		extras.remove("LANRALOR_UPLOAD_URL");
		data = PicMetaData.fromBundle(extras);
		// Missing keys are listed in order after the prefix, each preceded by a space.
		// errorMessage survives the Parcel, while the other fields, such as key1, stay unset.
		assertEquals("Error, Required Keys Missing:  LANRALOR_API_KEY LANRALOR_UPLOAD_URL", data.errorMessage);
		assertEquals(data.errorMessage, parcelled(data).errorMessage);
		assertNull(data.getKey1());
		// A null bundle gets its own text rather than a key list, and fromBundle(null) returns
		// null.
		assertEquals(" null bundle ", PicMetaData.findMissingKeys(null));
		assertNull(PicMetaData.fromBundle(null));
	}

	/** The metadata as it comes back out of a Parcel, e.g. an intent extra. */
	private static PicMetaData parcelled(PicMetaData data)
	{
		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		// Writing leaves the position at the end; rewinding to 0 lets CREATOR read from the start.
		parcel.setDataPosition(0);
		return (PicMetaData) PicMetaData.CREATOR.createFromParcel(parcel);
	}
}
