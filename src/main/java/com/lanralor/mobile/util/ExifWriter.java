/*
 * Stamps a JPEG's EXIF data with a given time and optionally a GPS position, then writes the image
 * losslessly to a file and reads it back. writeExifData starts from the image's existing EXIF
 * output set when there is one. It replaces the modify and original date/time tags and the GPS
 * date and time stamps, and it adds coordinates only when a location is given. The two static date
 * formats are shared by every call.
 */
package com.lanralor.mobile.util;

import android.location.Location;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifWriter {
  /**
   * No time zone is set here, so the date/time tags carry the device's local time, unlike the UTC
   * GPS stamps.
   */
  private static SimpleDateFormat exifDateTimeFormat =
      new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

  private static SimpleDateFormat exifDateFormat =
      new SimpleDateFormat("yyyy:MM:dd", Locale.US);

  static {
    // only the GPS date stamp uses this format, and GPS stamps are UTC
    exifDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  /**
   * Sets or replaces GPS timestamp, latitude and longitude and EXIF timestamp in write out copy, 
   * if they are already set in source file, else adds gps fields or new timestamps.
   * 
   * @param jpegData raw JPEG data to be written out with the updated EXIF data
   * @param currentExif existing metadata of the image, may be null
   * @param dst file the updated image is written to
   * @param loc location to store as GPS position, may be null
   * @param now time to store in the timestamp fields
   * @return the bytes read back from dst, or jpegData if they could not be loaded
   */
  public static byte[] writeExifData(byte[] jpegData, final JpegImageMetadata currentExif, 
      final File dst, final Location loc, Date now) throws IOException, 
  ImageReadException, ImageWriteException {

    OutputStream os = null;
    try {
      TiffOutputSet outputSet = null;

      // A null metadata argument, or an image without an EXIF block, leads to a fresh empty output
      // set below.
      final TiffImageMetadata currentMetadata = (currentExif != null) ?
          currentExif.getExif() : null;

      if (currentMetadata != null) {
        outputSet = currentMetadata.getOutputSet();
      }

      if (outputSet == null) {
        outputSet = new TiffOutputSet();
      }

      // update original image with now, this tag also encodes in jpeg when written out
      TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();
      // Each tag is removed before it is added so the directory never holds two fields for one
      // tag.
      exifDir.removeField(TiffConstants.EXIF_TAG_MODIFY_DATE);
      // These two tags are typed ASCII alone, which create(tag, byteOrder, String) rejects, so the
      // fields are built from their ASCII bytes.
      byte[] dateTime = TiffConstants.FIELD_TYPE_ASCII.writeData(exifDateTimeFormat.format(now), outputSet.byteOrder);
      exifDir.add(new TiffOutputField(TiffConstants.EXIF_TAG_MODIFY_DATE,
          TiffConstants.FIELD_TYPE_ASCII, dateTime.length, dateTime));

      // update original image with now, this tag also encodes in jpeg when written out
      exifDir.removeField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
      // The same bytes are reused, so both tags always carry the identical local time.
      exifDir.add(new TiffOutputField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
          TiffConstants.FIELD_TYPE_ASCII, dateTime.length, dateTime));

      // update original image with GPS lat/long, also encodes
      if (null != loc) {
        // The library method takes longitude first, then latitude.
        outputSet.setGPSInDegrees(loc.getLongitude(), loc.getLatitude());
      }

      // update original image with GPS timestamp, in UTC
      TiffOutputDirectory gpsDir = outputSet.getOrCreateGPSDirectory();
      // create(tag, byteOrder, String) gives an ASCII field a count of 1, which reads back empty,
      // so this field too is built from its ASCII bytes.
      byte[] gpsDateStamp = TiffConstants.FIELD_TYPE_ASCII.writeData(exifDateFormat.format(now), outputSet.byteOrder);
      // Because this date is UTC and the EXIF date/time is local, the two can name different days.
      // At 23:30 local time in a zone five hours behind UTC, the GPS stamp already shows the next
      // day.
      TiffOutputField gpsDate = new TiffOutputField(TiffConstants.GPS_TAG_GPS_DATE_STAMP,
          TiffConstants.FIELD_TYPE_ASCII, gpsDateStamp.length, gpsDateStamp);
      gpsDir.removeField(TiffConstants.GPS_TAG_GPS_DATE_STAMP);
      gpsDir.add(gpsDate);

      final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      cal.setTime(now);
      // GPS time is stored as hours, minutes and seconds in UTC, so 14:05:09 becomes {14.0, 5.0,
      // 9.0}, and any fraction of a second is dropped.
      final Double[] clock = new Double[] { 
          cal.get(Calendar.HOUR_OF_DAY)/1.0, 
          cal.get(Calendar.MINUTE)/1.0, 
          cal.get(Calendar.SECOND)/1.0
      };
      TiffOutputField gpsTime = TiffOutputField.create(TiffConstants.GPS_TAG_GPS_TIME_STAMP,
          outputSet.byteOrder, clock);
      gpsDir.removeField(TiffConstants.GPS_TAG_GPS_TIME_STAMP);
      gpsDir.add(gpsTime);

      os = new FileOutputStream(dst);
      // os is reassigned to the buffered wrapper so that the finally block closes the wrapper,
      // which flushes it and closes the file stream beneath.
      os = new BufferedOutputStream(os);
      new ExifRewriter().updateExifMetadataLossless(jpegData, os, outputSet);
      os.close();
      // If allocating the reload buffer runs out of memory, jpegData still holds the input bytes
      // and those are returned.
      try {
        // reload it
        // allocating the buffer can throw OutOfMemoryError, so it comes before the stream is opened
        jpegData = new byte[(int)dst.length()];
        final FileInputStream fis = new FileInputStream(dst);
        fis.read(jpegData);
        fis.close();
      } catch (OutOfMemoryError e) {
        Log.e("AppExif", "Out of memory error occurred while reading saved file: "+e.getMessage());
      }
      return jpegData;
    } finally {
      // This closes the stream when an exception skipped the close above; after a normal run it
      // closes it a second time.
      if (os != null) {
        try {	
          os.close();	
        } catch (IOException e) { 
          // ignore 
        }
      }
    }
  }
}
