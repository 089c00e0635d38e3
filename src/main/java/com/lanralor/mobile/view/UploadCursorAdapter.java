/*
 * Binds rows of the uploads cursor to checkable list items that show a date or label, a
 * description built from the row's keys, a coloured upload status and a thumbnail. newView
 * inflates the row layout and bindView fills it. Labels come from default shared preferences: the
 * service and evidence-type labels are read once at construction, and the work-order and survey
 * labels are read on every bind. Thumbnail loads run as ImageLoadTask instances tracked per
 * ImageView in pendingLoads. Each view is tagged with its row's recNo, so a recycled view cancels
 * its old load and a view rebound to the same row is not reloaded.
 */
package com.lanralor.mobile.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class UploadCursorAdapter extends CursorAdapter implements Filterable
{
    private final LayoutInflater inflater;
    private ImageViewCallback imageCallback;
    /**
     * Maps each recycled ImageView to its running thumbnail load, so a view has at most one
     * tracked task. An entry is removed when its load is cancelled or when execute rejects the
     * task.
     */
    private Map<ImageView, ImageLoadTask> pendingLoads;
    private String serviceLabel;
    private String evidenceTypeLabel;
    /**
     * bindView reads this on every bind to show or hide the check mark view, so a change through
     * setCheckable reaches only rows bound afterwards.
     */
    private boolean checkable = false;
    /**
     * These view fields are reassigned at the start of each bindView call, so they carry nothing
     * from one row to the next.
     */
    private TextView primaryText;
    private TextView secondaryText;
    private TextView statusText;
    private CheckedTextView checkedTitle;
    private SharedPreferences preferences;
    private SimpleDateFormat dateFormat;

    public UploadCursorAdapter(Context context, Cursor cursor)
    {
        super(context, cursor, 0);
        this.dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        this.mCursor = cursor;
        this.inflater = LayoutInflater.from(context);
        // One callback instance is shared by every thumbnail load this adapter starts.
        this.imageCallback = new ImageViewCallback(this);
        this.pendingLoads = new HashMap<ImageView, ImageLoadTask>();
        this.loadLabels(context);
    }

    /**
     * Reads the labels used in the "Unknown ..." fallbacks of bindView, defaulting to "Service"
     * and "Evidence Type"; the preferences object is fetched only when it is not yet set.
     */
    private void loadLabels(Context context)
    {
        if (this.preferences == null)
        {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        this.serviceLabel = this.preferences.getString(ConfigKey.service_label.toString(), "Service");
        this.evidenceTypeLabel = this.preferences.getString(ConfigKey.evidence_type_label.toString(), "Evidence Type");
    }

    public void setCheckable(boolean check)
    {
        this.checkable = check;
    }

    /**
     * Fills one row in three steps: the two text lines by fileType, then the status line by
     * uploadStatus, then the thumbnail. Column indexes are looked up by name on each call.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String woLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");
        String surveyLabel = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
        int gpsTimestampIndex = cursor.getColumnIndex("gpsTimestamp");
        int fileTypeIndex = cursor.getColumnIndex("fileType");
        int key2Index = cursor.getColumnIndex("key2");
        int key3Index = cursor.getColumnIndex("key3");
        int key4Index = cursor.getColumnIndex("key4");
        int evidenceTypeIndex = cursor.getColumnIndex("evidenceType");
        int uploadStatusIndex = cursor.getColumnIndex("uploadStatus");
        int errorMsgIndex = cursor.getColumnIndex("errorMsg");
        int recNoIndex = cursor.getColumnIndex("recNo");
        boolean showImage = true;
        // The timestamp column is taken as milliseconds since the epoch, which is what Date(long)
        // expects.
        Date date = new Date(cursor.getLong(gpsTimestampIndex));
        String fileType = cursor.getString(fileTypeIndex);

        checkedTitle = (CheckedTextView) view.findViewById(android.R.id.text1);
        if (checkable)
        {
            checkedTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            checkedTitle.setVisibility(View.GONE);
        }

        this.primaryText = (TextView) view.findViewById(android.R.id.text2);
        this.secondaryText = (TextView) view.findViewById(ResourceIds.text3);
        this.statusText = (TextView) view.findViewById(ResourceIds.text4);

        // Survey rows show the survey label and key3. Completion rows show the date and "key2
        // [evidenceType]". Tracking rows show the date and "[GPS]". Any other file type falls
        // through to the full description below.
        if ("survey".equals(fileType))
        {
            this.primaryText.setText(surveyLabel);
            this.secondaryText.setText(cursor.getString(key3Index));
        }
        else if ("completion".equals(fileType))
        {
            this.primaryText.setText(this.dateFormat.format(date));
            this.secondaryText.setText(cursor.getString(key2Index) + " [" +
                    cursor.getString(evidenceTypeIndex) + "]");
        }
        else if ("tracking".equals(fileType))
        {
            this.primaryText.setText(this.dateFormat.format(date));
            this.secondaryText.setText("[GPS]");
        }
        else
        {
            this.primaryText.setText(this.dateFormat.format(date));

            // The description is built as key2 / service / evidence type, with "Unknown" plus the
            // label standing in for an empty part. For example, key2 "W1", an empty key4 and
            // evidence "Photo" give "W1 / Unknown Service / Photo" with the default label.
            String labelPrefix = cursor.getString(key2Index) + " / ";
            if (TextUtils.isEmpty(cursor.getString(key4Index)))
            {
                labelPrefix = labelPrefix + "Unknown " + serviceLabel + " / ";
            }
            else
            {
                labelPrefix = labelPrefix + cursor.getString(key4Index) + " / ";
            }

            String finalLabel;
            if (TextUtils.isEmpty(cursor.getString(evidenceTypeIndex)))
            {
                finalLabel = labelPrefix + "Unknown " + evidenceTypeLabel;
            }
            else
            {
                finalLabel = labelPrefix + cursor.getString(evidenceTypeIndex);
            }

            this.secondaryText.setText(finalLabel);
        }

        // Statuses are tested in this order by substring. An error or complete status therefore
        // wins over the completion file type, and only a completion row with another status gets
        // the marker text and hides its image. A null status skips every other check.
        String uploadStatus = cursor.getString(uploadStatusIndex);

        if (uploadStatus == null)
        {
            this.statusText.setTextColor(Color.RED);
            this.statusText.setText("UNKNOWN UPLOAD STATUS");
        }
        else if (uploadStatus.indexOf("UPLOAD_ERROR") >= 0)
        {
            this.statusText.setTextColor(Color.RED);
            // The row's errorMsg goes on a second line; a null message is appended as the text
            // "null" by string concatenation.
            this.statusText.setText(
                    "Upload FAILED and will not be attempted again until you select retry.\n" +
                            cursor.getString(errorMsgIndex));
        }
        else if (uploadStatus.indexOf("UPLOAD_COMPLETE") >= 0)
        {
            this.statusText.setText("Upload Complete");
            this.statusText.setTextColor(Color.rgb(0, 153, 0));
        }
        else if ("completion".equals(fileType))
        {
            this.statusText.setText(woLabel + " Completion Marker");
            this.statusText.setTextColor(Color.rgb(212, 178, 66));
            showImage = false;
        }
        else if (uploadStatus.indexOf("PENDING_MARK_COMPLETE") >= 0)
        {
            this.statusText.setText("Upload Pending " + woLabel + " Completion");
            this.statusText.setTextColor(Color.rgb(33, 90, 196));
        }
        else if (uploadStatus.indexOf("PENDING_SURVEY_COMPLETE") >= 0)
        {
            this.statusText.setText("Upload Pending " + surveyLabel + " Completion");
            this.statusText.setTextColor(Color.rgb(33, 90, 196));
        }
        else
        {
            this.statusText.setText("Upload Pending");
            this.statusText.setTextColor(Color.rgb(33, 90, 196));
        }

        ImageView imageView = (ImageView) view.findViewById(ResourceIds.image1);

        // A negative recNo takes the no-image branch below, the same as a completion marker.
        long recNo = cursor.getLong(recNoIndex);

        ContentResolver resolver = context.getContentResolver();
        Resources resources = context.getResources();

        //no need to load image if cursor item is a completion marker
        if (showImage && recNo >= 0L)
        {
            // Reload only when the view is untagged or tagged with another row. equals(recNo)
            // boxes recNo to a Long, so equal record numbers match, and a view rebound to its own
            // row keeps its current image and load.
            if (imageView.getTag() == null || !imageView.getTag().equals(recNo))
            {
                // A tagged view is being recycled from another row, so its old load is cancelled
                // and dropped from the map before the new task is stored.
                if (imageView.getTag() != null)
                {
                    if (pendingLoads.get(imageView) != null)
                    {
                        pendingLoads.get(imageView).cancel(true);
                    }
                    pendingLoads.remove(imageView);
                }

                // The logo shows as a placeholder until the callback sets a loaded bitmap, and it
                // stays if the bitmap is null.
                imageView.setImageDrawable(resources.getDrawable(Drawables.lanralor_logo));

                ImageLoadTask loadTask = new ImageLoadTask(resolver, imageView, imageCallback);
                pendingLoads.put(imageView, loadTask);

                try
                {
                    loadTask.execute(new Long[] {recNo});
                }
                catch (RejectedExecutionException e)
                {
                    // The task could not be queued, so stop tracking it
                    pendingLoads.remove(imageView);
                }

                // The tag is set even when execute was rejected, so rebinding the same row does
                // not retry the load.
                imageView.setTag(new Long(recNo));
            }
        }
        else
        {
            // The view shows no photo now, so the load for its previous row is cancelled and the
            // tag cleared; rebinding that row later loads its photo again.
            if (pendingLoads.get(imageView) != null)
            {
                pendingLoads.get(imageView).cancel(true);
            }
            pendingLoads.remove(imageView);
            imageView.setTag(null);

            // Survey rows without an image get the survey icon; every other such row gets the
            // logo.
            if ("survey".equals(fileType))
            {
                imageView.setImageDrawable(resources.getDrawable(Drawables.survey));
            }
            else
            {
                imageView.setImageDrawable(resources.getDrawable(Drawables.lanralor_logo));
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false because the list adds the returned row itself; bindView then fills
        // it.
        return this.inflater.inflate(ResourceLayouts.upload_checkable_list_item, parent, false);
    }

}
