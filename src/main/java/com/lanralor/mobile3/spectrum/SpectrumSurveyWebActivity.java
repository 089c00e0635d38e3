/*
 * Landscape screen that loads the survey URL from the URL extra in a WebView with JavaScript on.
 * CookieSyncManager starts syncing on create and resume and flushes on pause, so session cookies
 * persist across visits. Link navigation is handled by SpectrumWebViewClient.
 */
package com.lanralor.mobile3.spectrum;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.lanralor.mobile.R;
import com.lanralor.mobile.util.DbLogger;

public class SpectrumSurveyWebActivity extends Activity
{

    private WebView webView;
    private String url;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // createInstance must run before getInstance is called here and in onPause and onResume.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("URL"))
        {
            this.url = extras.getString("URL");
            // Each opened URL is written to the database log.
            DbLogger.addLog(getContentResolver(), "WebView URL: " + this.url);
        }

        setContentView(R.layout.spectrum_survey_web_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.webView = (WebView) this.findViewById(R.id.spectrum_survey_web_view);
        this.webView.setWebViewClient(new SpectrumWebViewClient(this));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl(this.url);
    }

    @Override
    public void onPause()
    {
        CookieSyncManager.getInstance().sync();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }
}
