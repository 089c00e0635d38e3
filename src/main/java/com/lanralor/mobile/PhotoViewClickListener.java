/*
 * Finds the work order keyed by the current picture metadata's key2 and stores it on the activity.
 * It then sends that order's id to the photo pager.
 */
package com.lanralor.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanralor.mobile.view.PhotoViewPagerActivity;

/**
 * In help mode this shows help 11. Otherwise it opens the photo pager for the current
 * picture's work order.
 */
class PhotoViewClickListener implements View.OnClickListener {
   final CameraActivity activity;

   PhotoViewClickListener(CameraActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      if (activity.helpMode) {
         activity.showHelp(11);
      } else {
         Intent pagerIntent = new Intent(activity.getApplicationContext(), PhotoViewPagerActivity.class);
         Bundle extras = new Bundle();
         // The result replaces activity.workOrder, so other activity code later sees this order,
         // and its workOrderId is read straight off it.
         activity.workOrder = activity.workOrderLookup.findWorkOrder(activity.picMetaData.getKey2());
         extras.putString("WORK_ORDER_ID", activity.workOrder.workOrderId);
         // The id is nested inside a Bundle, so the receiver must read the BUSINESS_DATA bundle
         // extra first and then WORK_ORDER_ID from it.
         pagerIntent.putExtra("BUSINESS_DATA", extras);
         activity.startActivity(pagerIntent);
      }
   }
}
