/*
 * A WebView that renders SVG markup by loading an HTML template from a raw resource and letting
 * SvgWebViewClient answer the page's .svg requests with the current svgData. The client sets
 * pageLoaded when the page finishes, and SvgVisualStateCallback sets drawReady once that state has
 * been drawn. dispatchDraw fires the DrawCallback only when both flags hold, then clears them, so
 * one load yields one startFadeIn. TipCardActivity.releaseSvg detaches the view and calls release,
 * then destroy.
 */
package com.velnenor.getmore.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SvgWebView extends WebView {

    DrawCallback listener;
    String svgData;
    boolean pageLoaded;
    private WebViewClient client;
    WebView.VisualStateCallback visualStateCallback;
    boolean drawReady;
    private final String svgTemplate;

    /**
     * Reads the whole template into memory once; an IOException from the resource stream
     * propagates, and TipCardActivity then runs without the animation.
     */
    public SvgWebView(Context context) throws IOException {
        super(context);
        configureWebView();
        Resources resources = context.getResources();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = resources.openRawResource(R.raw.svg_wrapper)) {
            FileUtils.copyStream(stream, output);
            // this will throw if character encoding is not UTF-8, which will
            // only be in a misconfigured environment.
            svgTemplate = output.toString("UTF-8");
        }
    }

    /**
     * JavaScript, file access, zoom, scrollbars and all network loads are switched off; the SVG
     * itself reaches the page only through the client's request interception.
     */
    @SuppressLint("SetJavaScriptEnabled")
    // javascript is disabled
    private void configureWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setBlockNetworkImage(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        setNetworkAvailable(false);
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        client = new SvgWebViewClient(this);
        setWebViewClient(client);
    }

    public void release() {
        listener = null;
        stopLoading();
        setWebViewClient(null);
        svgData = null;
        client = null;
        loadUrl("about:blank");
        clearHistory();
        clearCache(true);
        setWebChromeClient(null);
        setWebViewClient(null);
    }

    /**
     * svg must be non-null because equals is called on it. The template is reloaded only when the
     * markup differs from what is already loaded; for the same markup only the listener is
     * replaced, and this call does not set pageLoaded again.
     */
    public void load(String svg, DrawCallback callback) {
        listener = callback;
        if (!svg.equals(svgData)) {
            svgData = svg;
            loadDataWithBaseURL(null, svgTemplate, null, "UTF-8", null);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Both flags are cleared before the callback so later frames of the same page don't
        // restart the fade.
        if (listener != null && pageLoaded && drawReady) {
            drawReady = false;
            pageLoaded = false;
            listener.startFadeIn();
        }
        visualStateCallback = null;
    }

}
