/*
 * Runs TimestampPhotoTask end to end against Robolectric's providers and checks what it leaves
 * behind. The test class is the task's callback: both callbacks write the shared result field, and
 * save() clears that field, starts the task and drains the main looper until one of them fires. A
 * single test first saves a stamped, rotated JPEG that carries device EXIF and inspects the file,
 * its EXIF dates and GPS tags, the signature and the upload row. It then feeds bytes that are not
 * a JPEG, and finally swaps in a media store that refuses every insert.
 */
package com.lanralor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.CryptoUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The saved photo: file, EXIF, MediaStore and upload rows, and a shot that cannot be saved. */
@RunWith(RobolectricTestRunner.class)
public class TimestampPhotoTaskTest implements TimestampCallback
{
	/**
	 * Null means no callback has arrived yet; a success is stored as "saved " plus the error text,
	 * so a save with no error reads "saved null".
	 */
	private String result;

	@Override
	public void onPhotoSaved(long recordID, Bitmap b, byte[] jpeg, String errorMessage)
	{
		result = "saved " + errorMessage;
	}

	@Override
	public void onPhotoError(String msg)
	{
		result = msg;
	}

	private void save(byte[] jpeg, boolean stamp, int rotation, PicMetaData metaData) throws Exception
	{
		result = null;
		// The callback reaches result only while the main looper is drained, so the loop below
		// runs up to 500 rounds of 20 ms, about 10 s.
		new TimestampPhotoTask(this, RuntimeEnvironment.getApplication(), jpeg, stamp, false, rotation, 640, 480).execute(metaData);
		for (int i = 0; i < 500 && result == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Fails the test when neither callback fired in time.
		assertNotNull(result);
	}

	private static String col(Cursor row, String column)
	{
		// Every column is read as a string, numbers included, which is why recNo and gpsTimestamp
		// are parsed by the callers.
		return row.getString(row.getColumnIndex(column));
	}

	/** A MediaStore that takes no rows: its insert answers null. */
	public static class FullMediaStore extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void savesStampedJpegKeepingTheDeviceExif() throws Exception
	{
		// A device away from UTC: the GPS stamps are still UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With this preference set, the saved row's status is PENDING_MARK_COMPLETE instead of a
		// plain pending upload.
		prefs.edit().putBoolean(ConfigKey.upload_pics_only_when_wo_complete.toString(), true).commit();
		Bundle extras = new Bundle();
		// OEM code, API key and upload URL are copied from the stored configuration, so the
		// metadata carries the same values the app uses.
		extras.putString("LANRALOR_OEM_CODE", prefs.getString(ConfigKey.oem_code.toString(), null));
		String apiKey = prefs.getString(ConfigKey.lanralor_api_key.toString(), null);
		extras.putString("LANRALOR_API_KEY", apiKey);
		extras.putString("LANRALOR_UPLOAD_URL", prefs.getString(ConfigKey.lanralor_upload_url.toString(), null));
		extras.putString("KEY_1", "WO-9");
		extras.putString("TARGET_LATITUDE", "30.2672");
		extras.putString("TARGET_LONGITUDE", "-97.7431");
		PicMetaData metaData = PicMetaData.fromBundle(extras);
		metaData.notes = "north side";
		// The fix is 0.001 degrees north of the target latitude, and the EXIF GPS tags must hold
		// the fix, not the target.
		metaData.location = new Location("gps");
		metaData.location.setLatitude(30.2682);
		metaData.location.setLongitude(-97.7431);

		// The device's JPEG carries its own EXIF.
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		TiffOutputSet deviceExif = new TiffOutputSet();
		byte[] make = "RoboCam".getBytes();
		// A Make tag is added to the device EXIF to show afterwards that the saved file keeps it.
		deviceExif.getOrCreateRootDirectory().add(new TiffOutputField(TiffConstants.TIFF_TAG_MAKE, TiffConstants.FIELD_TYPE_ASCII, make.length, make));
		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		// The EXIF is inserted without re-encoding the image data.
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), shot, deviceExif);

		// Stamping is on and the rotation is 90 degrees.
		save(shot.toByteArray(), true, 90, metaData);
		assertEquals("saved null", result);
		Cursor row = app.getContentResolver().query(UploadsProvider.contentUri, null, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		File photo = new File(col(row, "filePath"));
		long taken = Long.parseLong(col(row, "gpsTimestamp"));
		// The file name is the row's gpsTimestamp in milliseconds plus ".jpg", inside a folder
		// under external storage.
		assertEquals(new File(new File(Environment.getExternalStorageDirectory(), "LANRALOR-DEV"), taken + ".jpg"), photo);
		BufferedImage saved = ImageIO.read(photo);
		// The 90 degree turn swaps the sides: the 640 by 480 shot is saved 480 wide and 640 high.
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
		JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(photo);
		assertEquals("RoboCam", exif.findEXIFValue(TiffConstants.TIFF_TAG_MAKE).getStringValue());
		// SimpleDateFormat uses the default zone, so DateTimeOriginal must be the Chicago local
		// time.
		assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(taken)),
				exif.findEXIFValue(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL).getStringValue());
		assertEquals(30.2682, exif.getExif().getGPS().getLatitudeAsDegreesNorth(), 0.0001);
		assertEquals(-97.7431, exif.getExif().getGPS().getLongitudeAsDegreesEast(), 0.0001);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The GPS time stamp holds hours, minutes and seconds as three numbers and is joined to
		// the date stamp; 18:05:09 in Chicago during standard time must read as 00:05:09 on the
		// next UTC day.
		double[] clock = exif.getExif().findField(TiffConstants.GPS_TAG_GPS_TIME_STAMP).getDoubleArrayValue();
		assertEquals(utc.format(new Date(taken)), exif.getExif().findField(TiffConstants.GPS_TAG_GPS_DATE_STAMP).getStringValue()
				+ String.format(" %02d:%02d:%02d", (int) clock[0], (int) clock[1], (int) clock[2]));

		// The signature hashes the file as written, and key0 carries it encrypted with the API key.
		String signature = col(row, "securitySignature");
		// The signature must match a SHA-256 of the file as it is on disk, after the EXIF was
		// written.
		assertEquals(CryptoUtil.sha256FileHex(photo), signature);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(apiKey.getBytes(), "DESede"));
		// key0 is Base64 of DESede ECB ciphertext keyed with the raw API key bytes; decrypting it
		// gives JSON that repeats the signature.
		JSONObject key0 = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(col(row, "key0")))));
		assertEquals(signature, key0.getString("securitySignature"));
		assertEquals("PENDING_MARK_COMPLETE", col(row, "uploadStatus"));
		assertEquals("north side", col(row, "notes"));
		// A positive recNo goes with a successful MediaStore insert; compare the -1 below when the
		// insert returns null.
		assertTrue(Long.parseLong(col(row, "recNo")) > 0);
		row.close();

		// Bytes that are no JPEG are refused with a message and no upload row.
		save("no jpeg".getBytes(), false, 0, metaData);
		// The task refuses the bytes through onPhotoError, and the row count staying at 1 shows
		// that no upload row was added.
		assertTrue(result, result.startsWith("Could not save picture"));
		row = app.getContentResolver().query(UploadsProvider.contentUri, null, null, null, null);
		assertEquals(1, row.getCount());
		row.close();

		// A MediaStore that takes no row still leaves the upload row and its upload check.
		Robolectric.setupContentProvider(FullMediaStore.class, "media");
		save(shot.toByteArray(), false, 90, metaData);
		assertEquals("saved null", result);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast must still be the upload check, even though the media insert failed.
		assertEquals(UploadService.checkUploadsAction, sent.get(sent.size() - 1).getAction());
		// Ordering by _id makes moveToLast land on the row from this last save.
		row = app.getContentResolver().query(UploadsProvider.contentUri, null, null, null, "_id");
		row.moveToLast();
		assertEquals("-1", col(row, "recNo"));
		row.close();
	}
}
