/*
 * Builds a banner's title, description and sub-description into Spanned text off the main thread,
 * resolving embedded images through the HTML image getter, and loads the banner image and caption
 * through the image reader. The result goes back on the main thread to the listener only while it
 * still exists and is not destroyed.
 */
package com.velnenor.getmore.client.ui.inbox.tasks;

import android.os.AsyncTask;
import android.text.Html;

import com.velnenor.getmore.client.database.Banner;
import com.velnenor.getmore.client.ui.inbox.imagecache.HtmlImageGetter;
import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;

import java.lang.ref.WeakReference;

/**
 * Asyncronously builds a banner's strings into Spanned instances using html
 * tags and embedded images.
 */
public class SpannedTextTask extends AsyncTask<Void, Void, SpannedResult> {

    /**
     * Held weakly so a running task does not keep its host alive.
     */
    private final WeakReference<SpannedCallback> listenerRef;
    private final HtmlImageGetter imageGetter;
    private final ImageDbReader imageReader;
    private final Banner banner;

    public SpannedTextTask(SpannedCallback listener, Banner banner, ImageDbReader imageReader,
            HtmlImageGetter imageGetter) {
        this.listenerRef = new WeakReference<>(listener);
        this.banner = banner;
        this.imageReader = imageReader;
        this.imageGetter = imageGetter;
    }

    protected SpannedResult buildSpanned(Void... params) {
        // The reader asserts a background thread, so this runs from doInBackground;
        // banner.animation serves as the caption's text id.
        SpannedResult result = new SpannedResult(
                imageReader.loadImageText(banner.image, banner.animation));
        result.title = Html.fromHtml(banner.title, imageGetter, null);
        // Body and footnote stay null when their source text is absent.
        if (banner.description != null) {
            result.body = Html.fromHtml(banner.description, imageGetter, null);
        }
        if (banner.subDescription != null) {
            result.footnote = Html.fromHtml(banner.subDescription, imageGetter, null);
        }
        return result;
    }

    protected void deliverResult(SpannedResult data) {
        SpannedCallback listener = listenerRef.get();
        // Results for a collected or destroyed host are dropped.
        if (listener != null && !listener.isDestroyed()) {
            listener.onSpannedReady(data);
        }
    }

    @Override
    protected SpannedResult doInBackground(Void... params) {
        return buildSpanned(params);
    }

    @Override
    protected void onPostExecute(SpannedResult result) {
        deliverResult(result);
    }

}
