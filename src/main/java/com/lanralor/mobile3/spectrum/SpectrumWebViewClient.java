/*
 * Keeps survey links inside the WebView and cancels loads that report SSL errors.
 */
package com.lanralor.mobile3.spectrum;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SpectrumWebViewClient extends WebViewClient
{
    final SpectrumSurveyWebActivity activity;

    SpectrumWebViewClient(SpectrumSurveyWebActivity spectrumSurveyWebActivity)
    {
        this.activity = spectrumSurveyWebActivity;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Loading the URL here and returning true keeps navigation in this WebView instead of
        // handing it to another app.
        view.loadUrl(url);

        return true;
    }
}
