/*
 * Survey handler for the Spectrum build. It decides which survey a work order needs, builds the
 * matching intent, and marks a work order complete once a survey upload exists for it.
 * createSurveyIntent feeds a service record's template id through isSurveyRequired. Type 2 opens
 * the survey URL in SpectrumSurveyWebActivity, and type 1 defers to the base SurveyActionHandler.
 */
package com.lanralor.mobile3.spectrum;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.SurveyActionHandler;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.dialogs.LanralorController;

import java.security.InvalidParameterException;

public class SpectrumIntentFactory extends SurveyActionHandler
{
    /**
     * Returns 2 when the work order has a surveyUrl and no template id, 1 whenever a template id
     * is given, and 0 otherwise. For example, URL "u" with an empty template gives 2. A
     * non-WorkOrder throws IllegalArgumentException; a null work order passes the cast and then
     * throws NullPointerException.
     */
    @Override
    public int isSurveyRequired(Bundle bundle, Object data) throws IllegalArgumentException
    {
        // A missing key gives null, which TextUtils.isEmpty treats as empty.
        String surveyTemplateId = bundle.getString("SURVEY_TEMPLATE_ID");
        WorkOrder workOrder = null;
        try
        {
            workOrder = (WorkOrder) data;
        }
        catch (ClassCastException ignored)
        {
            throw new IllegalArgumentException("service must be a WorkOrder");
        }
        int result = 0;
        if (!TextUtils.isEmpty(workOrder.surveyUrl) && TextUtils.isEmpty(surveyTemplateId))
        {
            result = 2;
        }
        else if (!TextUtils.isEmpty(surveyTemplateId))
        {
            result = 1;
        }
        return result;
    }

    /**
     * Takes a WorkOrder and an optional ServiceRecord. A wrong type or more than two arguments
     * throws InvalidParameterException. Type 0 returns null. For example, with only a work order
     * the template id is null, so a non-empty surveyUrl opens the web activity and an empty one
     * returns null.
     */
    @Override
    public Intent createSurveyIntent(Context context, Object... args)
    {
        WorkOrder workOrder = null;
        try
        {
            workOrder = (WorkOrder) args[0];
        }
        catch (ClassCastException ex)
        {
            throw new InvalidParameterException();
        }

        ServiceRecord serviceRecord = null;
        if (args.length == 2)
        {
            try
            {
                serviceRecord = (ServiceRecord) args[1];
            }
            catch (ClassCastException ex)
            {
                throw new InvalidParameterException();
            }
        }
        else if (args.length > 2)
        {
            throw new InvalidParameterException();
        }

        Intent intent = null;
        Bundle bundle = new Bundle();
        // With no service record the template id is null, so only surveyUrl decides the type.
        bundle.putString("SURVEY_TEMPLATE_ID", serviceRecord != null ? serviceRecord.surveyTemplateId : null);

        int surveyType = this.isSurveyRequired(bundle, workOrder);

        if (surveyType == 2)
        {
            intent = new Intent(context, SpectrumSurveyWebActivity.class);
            intent.putExtra("URL", workOrder.surveyUrl);
        }
        else if (surveyType == 1)
        {
            // The base handler receives the same arguments, service record included.
            intent = super.createSurveyIntent(context, args);
        }

        return intent;
    }

    /**
     * Queries the uploads provider for survey uploads whose key2 is this work order number. If at
     * least one row exists, the work order is looked up and marked complete through a new
     * LanralorController. Only the existence of a row is checked; the uploadStatus column is not
     * read.
     */
    @Override
    public void handleEvent(String workOrderNumber, Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] { "uploadStatus" };
        String selection = "key2=? AND fileType=?";
        String[] selectionArgs = new String[] { workOrderNumber, "survey" };
        Cursor cursor = resolver.query(UploadsProvider.contentUri, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst())
        {
            LanralorController controller = new LanralorController(context);
            WorkOrder workOrder = controller.findWorkOrder(workOrderNumber);
            controller.markWorkOrderComplete(workOrder);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }
}
