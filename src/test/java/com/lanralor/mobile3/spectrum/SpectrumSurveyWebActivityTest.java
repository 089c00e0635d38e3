package com.lanralor.mobile3.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.lanralor.customer.model.ServiceRecord;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.HandlerRegistry;
import com.lanralor.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: a work order with a survey URL and a service without a template opens the web survey. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumSurveyWebActivityTest
{
	@Test
	public void surveyUrlOpensWebSurvey()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		WorkOrder order = new WorkOrder();
		order.workOrderId = "WO-7";
		order.surveyUrl = "http://127.0.0.1:8180/survey/WO-7";
		ServiceRecord service = new ServiceRecord();
		service.serviceId = "S-7";

		Intent intent = HandlerRegistry.getInstance().createSurveyIntent(ctx, order, service);
		assertEquals(SpectrumSurveyWebActivity.class.getName(), intent.getComponent().getClassName());
		SpectrumSurveyWebActivity activity = Robolectric.buildActivity(SpectrumSurveyWebActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.spectrum_survey_web_view);
		assertEquals("http://127.0.0.1:8180/survey/WO-7", shadowOf(web).getLastLoadedUrl());

		// without a survey URL and without a template there is nothing to open
		order.surveyUrl = null;
		assertNull(HandlerRegistry.getInstance().createSurveyIntent(ctx, order, service));
	}
}
