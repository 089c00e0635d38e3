/*
 * Saves a captured JPEG off the main thread. It can scale, rotate and date-stamp the image, passes
 * the bytes with location and time to ExifWriter, registers the file in the MediaStore, and queues
 * an upload record. doInBackground hands its params to savePhoto, whose first element must be a
 * PicMetaData. On the main thread, notifyResult turns the Boolean into a call to onPhotoSaved or
 * onPhotoError on the TimestampCallback. The save writes imageBytes, recordId, insertedUri and
 * errorMessage, and notifyResult reads them afterwards; because an AsyncTask runs only once, each
 * instance handles one photo.
 */
package com.lanralor.mobile;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.ExifWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;

public class TimestampPhotoTask extends AsyncTask {

    private static String LOG_TAG = "TimestampPhotoTask";
    /**
     * MediaStore row of the saved image. It stays null if the insert returned null, and then the
     * upload record gets recNo -1.
     */
    private Uri insertedUri;

    private TimestampCallback callback;
    private Context context;
    private Bitmap bitmap;
    /**
     * Starts as the camera JPEG. savePhoto replaces it with the processed bytes and then with
     * ExifWriter's output, and that final array is what onPhotoSaved receives.
     */
    private byte[] imageBytes;

    /**
     * User-facing text set on failure paths. A failed upload insert also sets it while the result
     * stays true, so onPhotoSaved can receive a non-null message.
     */
    private String errorMessage;

    private boolean drawTimestamp = false;
    private boolean scaleImage = false;
    /**
     * MediaStore row id; it stays -1 unless the MediaStore insert returns a URI.
     */
    private long recordId = -1;

    private int rotation;
    /**
     * Target size in pixels, used both for resizing and for sizing the timestamp text relative to
     * 640x480.
     */
    private int targetWidth;
    private int targetHeight;
    private SimpleDateFormat dateFormat;

    public TimestampPhotoTask(TimestampCallback callback,
            Context context, byte[] imageBytes, boolean drawTimestamp,
            boolean scaleToLensSpecs, int rotation, int targetWidth,
            int targetHeight) {
        this.callback = callback;
        this.context = context;

        this.imageBytes = imageBytes;
        this.drawTimestamp = drawTimestamp;
        this.rotation = rotation;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        this.scaleImage = scaleToLensSpecs;

        // The pattern gives month, day, two-digit year and 12-hour time with AM/PM, formatted in
        // the device's default time zone.
        dateFormat = new SimpleDateFormat("M/d/yy h:mm a", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /** Logs native heap usage */
    private void logMemory(String label) {
        // Native heap figures are converted to KiB and floored to one decimal place; for example,
        // 1536000 bytes gives 1500.0.
        double allocatedInKiB = Debug.getNativeHeapAllocatedSize() / 1024.0;
        double totalInKiB = Debug.getNativeHeapSize() / 1024.0;

        allocatedInKiB = Math.floor(allocatedInKiB * 10) / 10;
        totalInKiB = Math.floor(totalInKiB * 10) / 10;
        Log.d(LOG_TAG, String.format("%-30s: %6.1f kB / %6.1f kB", label, allocatedInKiB, totalInKiB));
    }

    /**
     * Decodes the JPEG, optionally resizes it, then rotates and stamps it and re-encodes at
     * quality 80. It logs and returns null when decoding or copying fails or memory runs out. Each
     * intermediate bitmap is recycled as soon as it is replaced, which keeps native memory low.
     */
    private byte[] rotateAndDrawTimestamp(byte[] imageByteArray, int rotation,
            boolean addTimestamp, Long timestamp){
        logMemory("TS8: Start");

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Before attempting to decode the byte array, decode just the
            // bounds so we can determine the desired size of the photo
            if(this.scaleImage) {
                // This bounds-only pass fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);

                // Now go ahead and scale the image while it is being decoded
                options.inSampleSize = options.outWidth / targetWidth;
                // inSampleSize is the integer width ratio. For example, 3264 wide to a 640 target
                // gives 5; the decoder rounds that down to a power of two and decodes at 1/4 (816
                // wide), and the matrix below reaches the exact size. targetWidth must be positive
                // when scaling.
                options.inJustDecodeBounds = false;
            }

            Bitmap raw = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);



            // Undecodable bytes end processing here, and savePhoto treats the null as a failure.
            if (raw == null) {
                DbLogger.addLog(context.getContentResolver(), "drawTimestamp: could not decodeByteArray");
                return null;
            }



            // Now scale the image if necessary
            if(scaleImage) {
                Matrix m = new Matrix();
                // Separate x and y factors stretch the image to exactly targetWidth x
                // targetHeight, so the aspect ratio changes if the two ratios differ.
                m.postScale(((float)targetWidth) / raw.getWidth(), ((float)this.targetHeight) / raw.getHeight());

                Bitmap scaledBitmap = Bitmap.createBitmap(raw, 0, 0,
                    raw.getWidth(), raw.getHeight(), m, true);

                // Make sure now to clean up the temporary large bitmap
                if(!raw.isRecycled())
                    raw.recycle();

                raw = scaledBitmap;
            }

            // Rotate frame
            Bitmap normal;
            // Rotation happens after scaling, so a 90-degree turn swaps the dimensions; for
            // example, 640x480 becomes 480x640.
            if (rotation != 0){
                Matrix matrix;
                matrix = new Matrix();
                matrix.postRotate(rotation);
                normal = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);

                // Canvas needs a mutable bitmap, so an immutable rotation result is copied and the
                // immutable one is recycled.
                if(!normal.isMutable()) {
                    Bitmap temp = normal.copy(normal.getConfig(), true);
                    if(!normal.isRecycled()) {
                        normal.recycle();
                    }
                    normal = temp;
                }
            } else {
                // Without rotation, a mutable copy of raw is taken for the same reason.
                normal = raw.copy(raw.getConfig(), true);
            }

            // Log memory after bitmap is copied
            logMemory("TS8: After Copy");

            // A copy can come back null. Only normal is used from here on, so raw is recycled in
            // both branches.
            if (normal == null) {
                DbLogger.addLog(context.getContentResolver(), "drawTimestamp: could not create bitmap");
                raw.recycle();
                return null;
            } else if (!raw.isRecycled()) {
                raw.recycle();
            }

            Canvas canvas = new Canvas(normal);

            if (addTimestamp) {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setColor(0xFFFF0000);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(5);

                // Scale text relative to 640x480
                float scaleWidth = targetWidth / 640.0F;
                // Text height follows the height ratio; for example, a 1280x960 target gives 2 x
                // 20 = 40 px.
                float scaleHeight = targetHeight / 480.0F;

                float textSize = scaleHeight * 20.0F;
                paint.setTextSize(textSize);

                Typeface tf = Typeface.create("Droid", Typeface.NORMAL);
                paint.setTypeface(tf);

                // timestamp is savePhoto's curTime, so the stamp matches the file name, datetaken
                // and gpsTimestamp.
                Date originalDate = new Date(timestamp);
                String date = dateFormat.format(originalDate);

                Rect timestampBounds = new Rect();
                // The measured bounds place the text one textSize in from the right edge, with its
                // baseline one text height above the bottom.
                paint.getTextBounds(date, 0, date.length(), timestampBounds);

                // Draw the timestamp in the lower right corner, inset from the bottom of the photo
                canvas.drawText(date,
                    canvas.getWidth() - timestampBounds.width() - textSize,
                    canvas.getHeight() - timestampBounds.height(),
                    paint);

            }

            // Log memory after bitmap is drawn with timestamp
            logMemory("TS8: After Drawing");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Bitmap.compress writes no EXIF, which is why savePhoto reads the metadata from the
            // camera bytes before this runs.
            normal.compress(Bitmap.CompressFormat.JPEG, 80, baos);

            if (!normal.isRecycled())
                normal.recycle();

            // Log memory after bitmap is recycled
            logMemory("TS8: End");

            return baos.toByteArray();
        } catch (OutOfMemoryError e) {
            DbLogger.addLog(context.getContentResolver(), "Out of memory trying to add photo timestamp.");

            errorMessage = "Your phone has insufficient memory available to" +
                    " save photos.  To correct this please try closing other" +
                    " applications and disabling any animated backgrounds on" +
                    " your home screen.\n\nIf you still have problems, please" +
                    " consider upgrading to a phone with more memory.";

            // Log memory after out of memory is thrown
            logMemory("TS8: End");

            return null;
        }
    }

    /**
     * Returns false if processing or saving the image fails, with errorMessage set on some of
     * those paths. Once the MediaStore step passes it returns true, even if the upload insert
     * later fails.
     */
    protected Boolean savePhoto(Object ... data) {
        PicMetaData picMetaData = (PicMetaData)data[0];
        JpegImageMetadata exif = null;
        String fileName = picMetaData.getKey1Direct();
        // One value names the file, sets datetaken and gpsTimestamp, and is drawn on the image.
        Long curTime = Long.valueOf(System.currentTimeMillis());
        ContentResolver resolver = context.getContentResolver();
        // EXIF is read from the untouched camera bytes before processing replaces them. Any read
        // error is only logged, and exif stays null.
        try
        {
            if (imageBytes != null){
                exif = (JpegImageMetadata)Sanselan.getMetadata(imageBytes);
            }
        } catch(ImageReadException e) {
            DbLogger.addLog(resolver, "ImageReadException while attempting to getMetadata from jpeg byte array: " + e.getMessage());
        } catch(IOException e) {
            DbLogger.addLog(resolver, "IOException while attempting to getMetadata from jpeg byte array: " + e.getMessage());
        } catch(NullPointerException e) {
            DbLogger.addLog(resolver, "NullPointerException while attempting to getMetadata from jpeg byte array: " + e.getMessage());
        } catch(Exception e) {
            DbLogger.addLog(resolver, "Exception while attempting to getMetadata from jpeg byte array: " + e.getMessage());
        }
        File asFile = null;
        String bucketId = "";
        try {
            File filepath = Environment.getExternalStorageDirectory();
            File dir = new File(filepath + File.separator + picMetaData.getOemCode());

            // Creates a folder named by the OEM code under the external storage root; if the
            // folder already exists, mkdir simply returns false.
            dir.mkdir();

            // The file name is curTime's millisecond count plus .jpg, so two saves in the same
            // millisecond share a name.
            asFile = new File(dir, Long.toString(curTime.longValue()) +".jpg");

            // With no rotation, no timestamp and no scaling the original bytes are kept as they are.
            if(rotation != 0 || drawTimestamp || scaleImage) {
                // With no rotation, no timestamp and no scaling, the camera bytes skip decoding
                // entirely.
                imageBytes = rotateAndDrawTimestamp(imageBytes, rotation, drawTimestamp, curTime);
            }

            // Null comes from any failure inside rotateAndDrawTimestamp; a zero-length array is
            // rejected as well.
            if(imageBytes == null || imageBytes.length == 0) {
                DbLogger.addLog(context.getContentResolver(), "Error: received zero bytes of data from rotateImageAndDrawTimestampAPILevel8.");
                return Boolean.valueOf(false);
            }

            // write the exif meta with supplementing picMetaData fields
            imageBytes = ExifWriter.writeExifData(imageBytes, exif, asFile, picMetaData.location, new Date(curTime));

            File picPath = asFile.getParentFile();

            String bucketName = picPath.toString().toLowerCase();
            String bucketDisplayName = picPath.getName().toLowerCase();
            // bucket_id is the hash of the lowercased folder path, and the same value is later
            // stored on the upload record.
            bucketId = String.valueOf(bucketName.hashCode());

            ContentValues values = new ContentValues();
            values.put("bucket_id", bucketId);
            values.put("bucket_display_name", bucketDisplayName);
            values.put("_size", Long.valueOf(asFile.length()));
            values.put("_data", asFile.getAbsolutePath());
            values.put("title", fileName);
            values.put("mime_type", "image/jpeg");
            values.put("datetaken", curTime);

            // Latitude and longitude are added only when a location is present.
            if(picMetaData != null && picMetaData.location != null) {
                values.put("latitude", Double.valueOf(picMetaData.location.getLatitude()));
                values.put("longitude", Double.valueOf(picMetaData.location.getLongitude()));
            }

            insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.i(LOG_TAG, "Picture taken and jpeg saved to filesystem");

        } catch(IOException e){
            Log.e(LOG_TAG, "IOException in photoCallback", e);
            DbLogger.addLog(context.getContentResolver(),
                    "Could not save picture, possibly out of memory.  Error: " + e.getMessage());
            errorMessage = "Could not save picture, please try again. If the issue persists, please send a support request.";
            return Boolean.valueOf(false);
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception in photoCallback", e);
            DbLogger.addLog(context.getContentResolver(),
                "Could not save picture, make sure SD card is mounted.  Error: " + e.getMessage());

            errorMessage = "Could not save picture, make sure SD card is mounted.  Error: " + e.getMessage();
            return Boolean.valueOf(false);
        }

        // The upload record is built only after the image is saved, and its status may be
        // overridden just below.
        UploadVO vo = picMetaData.applyLocation(picMetaData.location, picMetaData.targetLocation);

        boolean uploadPicturesOnlyWorkOrdersComplete = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(ConfigKey.upload_pics_only_when_wo_complete.toString(), false);
        // With the only-when-complete setting on, any status other than PENDING_SURVEY_COMPLETE
        // becomes PENDING_MARK_COMPLETE.
        if(!vo.uploadStatus.equals("PENDING_SURVEY_COMPLETE") && uploadPicturesOnlyWorkOrdersComplete) {
            vo.uploadStatus = "PENDING_MARK_COMPLETE";
        }
        vo.gpsTimestamp = Long.toString(curTime.longValue());
        if(insertedUri != null) {
            // recordId is set before notifyResult runs, so the callback reports this MediaStore
            // id.
            recordId = ContentUris.parseId(insertedUri);
            vo.recNo = recordId;
        } else {
            vo.recNo = -1L;
        }
        // The signature is the SHA-256 hex of the bytes returned by ExifWriter, not of the camera
        // bytes.
        vo.securitySignature = CryptoUtil.sha256Hex(imageBytes);
        vo.fileType = "picture";
        vo.filePath = asFile.getAbsolutePath();
        vo.bucketId = bucketId;
        vo.genKey0(vo.lanralorApiKey);

        try {
            Uri returnVal = resolver.insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(vo));
            Log.i(LOG_TAG, "Upload Saved to database, URI: " + returnVal.toString());

            // The broadcast asks the upload service to check for work, carrying the image URI as
            // text, or null when there is none.
            Intent checkUploads = new Intent(UploadService.checkUploadsAction);
            checkUploads.putExtra("ImageUri", insertedUri != null ? insertedUri.toString() : null);
            context.sendBroadcast(checkUploads);
        } catch (Exception e) {
            // A failed upload insert is logged and put in errorMessage but leaves the result true.
            Log.e(LOG_TAG, "Upload Database INSERT FAILED " + e);
            DbLogger.addLog(context.getContentResolver(),
                    "Upload Database INSERT FAILED: " + e);
            errorMessage = "Upload Database INSERT FAILED.  Error: " + e.getMessage();
        }

        return Boolean.valueOf(true);
    }

    protected void notifyResult(Boolean result) {
        // Runs on the main thread after savePhoto. On success, errorMessage may still carry an
        // upload-insert failure.
        if(result.booleanValue()) {
            callback.onPhotoSaved(recordId, this.bitmap, this.imageBytes, errorMessage);
        } else {
            callback.onPhotoError(errorMessage);
        }
    }

    protected void onProgress(Void ... progress) {

    }

    @Override
    protected Object doInBackground(Object... params) {
        // execute must be given the PicMetaData as its first argument, because savePhoto casts
        // data[0].
        return savePhoto(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Every return in savePhoto is a Boolean, so this cast holds whenever doInBackground
        // completes.
        notifyResult((Boolean)result);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        onProgress((Void[])values);
    }

}
