/*
 * Fetches one drawable by image name through ImageDbReader off the main thread and delivers it to
 * an ImageCallback together with the list position it was requested for. The callback is held
 * weakly. Delivery is skipped when the callback is gone or destroyed, or when no drawable was
 * found.
 */
package com.velnenor.getmore.client.ui.inbox.tasks;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;

import java.lang.ref.WeakReference;

public class ImageLoaderTask extends AsyncTask<Void, Void, Drawable> {
    private final WeakReference<ImageCallback> viewRef;
    private final int position;
    private final String imageName;
    private final ImageDbReader loader;

    public ImageLoaderTask(ImageCallback image, String imageName, ImageDbReader loader,
            int position) {
        this.viewRef = new WeakReference<>(image);
        this.imageName = imageName;
        this.position = position;
        this.loader = loader;
    }

    @Override
    protected Drawable doInBackground(Void... params) {

        // A task cancelled before it starts skips the database read entirely.
        if (isCancelled()) {
            return null;
        }

        return loader.getDrawable(imageName, true);
    }

    public String getImageName() {
        return imageName;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        final ImageCallback view = viewRef.get();
        if (view == null || view.isDestroyed()) {
            return;
        }

        // A null drawable is never passed on, so the view keeps whatever image it already shows.
        if (drawable != null) {
            view.setImage(position, drawable);
        }
    }
}
