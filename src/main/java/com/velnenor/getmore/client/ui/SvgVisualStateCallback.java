/*
 * Marks the owning SvgWebView as drawn once the WebView reports that the posted visual state has
 * completed; dispatchDraw then acts on this flag.
 */
package com.velnenor.getmore.client.ui;

import android.webkit.WebView;

@SuppressWarnings("javadoc")
class SvgVisualStateCallback extends WebView.VisualStateCallback {
    final SvgWebViewClient client;

    SvgVisualStateCallback(SvgWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onComplete(long requestId) {
        client.webView.drawReady = true;
    }
}
