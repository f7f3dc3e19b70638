package com.velnenor.getmore.client.ui.inbox.imagecache;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.velnenor.getmore.client.analytics.BugEvents;

/**
 * Provides image drawables to Html using the given content resource path.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    // ImageDbReader to use for obtaining the drawables.
    private final ImageDbReader reader;
    // Scale applied to the intrinsic size of the images.
    private final float scale;

    public HtmlImageGetter(Resources resources, ImageDbReader reader) {
        this.reader = reader;
        // Images are scaled by a third of the display density, times the user's font scale. For
        // example, density 3.0 and font scale 1.0 give 1.0, and density 2.0 and font scale 1.3
        // give about 0.87.
        scale = resources.getDisplayMetrics().density / 3f
                * resources.getConfiguration().fontScale;
    }

    /**
     * Gets the drawable from the given content resource path.
     *
     * @param contentPath the path of the content resource
     * @return the drawable of the content resource
     */
    @Override
    public Drawable getDrawable(String contentPath) {
        Drawable drawable = null;
        if (contentPath != null) {
            drawable = reader.getDrawable(contentPath, false);
            if (drawable != null) {
                // A drawable starts with empty bounds, so Html would lay the image out at zero
                // size unless bounds are set here.
                drawable.setBounds(0, 0,
                        (int) (drawable.getIntrinsicWidth() * scale),
                        (int) (drawable.getIntrinsicHeight() * scale));
            } else {
                BugEvents.logBugContent("Failed to decode embedded image: " + contentPath);
            }
        }
        // Null when the path is null or nothing could be read, because false asks the reader for
        // no placeholder.
        return drawable;
    }
}
