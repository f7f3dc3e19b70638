/*
 * Serves SvgWebView's page. When the template finishes loading, it marks the page loaded and, if a
 * listener is waiting, posts a visual state callback to confirm drawing. Any .svg resource request
 * is answered from the view's svgData. Navigation to URLs that don't end in .svg is cancelled.
 */
package com.velnenor.getmore.client.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("javadoc")
class SvgWebViewClient extends WebViewClient {

    final SvgWebView webView;

    SvgWebViewClient(SvgWebView view) {
        webView = view;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.pageLoaded = true;
        if (webView.listener != null) {
            // SvgVisualStateCallback sets drawReady once the WebView has drawn the state reached
            // here, which lets dispatchDraw start the fade.
            webView.visualStateCallback = new SvgVisualStateCallback(this);
            webView.postVisualStateCallback(1, webView.visualStateCallback);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Matches ".svg" anywhere in the URL and serves the current markup whatever file name was
        // requested.
        if (url.contains(".svg")) {
            // serve the current svg data for any svg request
            final String encoding = StandardCharsets.UTF_8.name();
            try {
                ByteArrayInputStream input =
                        new ByteArrayInputStream(webView.svgData.getBytes(encoding));
                return new WebResourceResponse("image/svg+xml", encoding, input);
            } catch (UnsupportedEncodingException e) {
                // should not happen
                String msg = "mSvgData encoding not supported! data:" + webView.svgData;
                Logger.logError(msg);
                BugEvents.logBugContent(msg);
            }
        }
        // Requests without ".svg", and svg requests whose encoding fails, fall back to default
        // handling.
        return super.shouldInterceptRequest(view, request);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so only URLs ending in .svg may load; this
        // overload serves API 24 and above, the String overload older versions.
        return !request.getUrl().toString().endsWith(".svg");
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.endsWith(".svg");
    }
}
