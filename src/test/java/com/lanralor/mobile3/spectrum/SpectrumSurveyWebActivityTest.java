/*
 * Follows a work order from a server refresh to its web survey. The test logs in and goes online
 * through TestSession, refreshes the list from the server, opens order 2002 from the list and taps
 * its only service. It then checks that the web survey activity loads the survey URL the server
 * gave that order, and that an order with no URL and a service with no template produce no survey
 * intent.
 */
package com.lanralor.mobile3.spectrum;

import static com.lanralor.customer.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanralor.customer.TestSession;
import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.R;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A work order from the server with a survey URL opens the web survey for a service without a template. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumSurveyWebActivityTest
{
	@Test
	public void surveyUrlFromTheServerOpensWebSurvey() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		TestSession.login("tech2@example.com", "survey123");
		TestSession.goOnline();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("manual_work_order_mgmt", false).commit();
		WorkOrderActivity list = Robolectric.buildActivity(WorkOrderActivity.class, new Intent()).setup().get();
		// Menu item 2 starts the refresh. waitFor polls until neither managed dialog 1 nor dialog
		// 7 is showing, and the test takes that as the end of the refresh.
		shadowOf(list).clickMenuItem(2);
		waitFor("refresh", () -> shadowOf(list).getDialogById(1) == null && shadowOf(list).getDialogById(7) == null);

		// rows by due date: 2001, then 2002
		ListView rows = (ListView) list.findViewById(R.id.workOrderList);
		// Position 1 is the second row, order 2002. The details screen is then built from the
		// exact intent the list started.
		rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
		Intent detailsIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("2002", detailsIntent.getStringExtra("WO_NUMBER"));
		WorkOrderDetailsActivity details = Robolectric.buildActivity(WorkOrderDetailsActivity.class, detailsIntent).setup().get();

		Button service = (Button) ((LinearLayout) details.findViewById(ResourceIds.servicesGroup)).getChildAt(0);
		assertEquals("Site Survey", service.getText().toString());
		service.performClick();
		// Read from the application's record of started activities rather than from the details
		// activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SpectrumSurveyWebActivity.class.getName(), intent.getComponent().getClassName());
		SpectrumSurveyWebActivity activity = Robolectric.buildActivity(SpectrumSurveyWebActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.spectrum_survey_web_view);
		// The web view must have loaded the survey URL that came from the server for WO-2002.
		assertEquals("http://127.0.0.1:8180/survey/WO-2002", shadowOf(web).getLastLoadedUrl());

		// without a survey URL and without a template there is nothing to open
		WorkOrder order = new WorkOrder();
		order.workOrderId = "WO-7";
		// An order with only an id and an empty service record gives null rather than an intent.
		assertNull(HandlerRegistry.getInstance().createSurveyIntent(app, order, new ServiceRecord()));
	}
}
