package com.velnenor.getmore.client.ui.inbox.tasks;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

import com.velnenor.getmore.client.ui.inbox.imagecache.ImageResult;

/**
 * Strings of a banner, built off the main thread. Image and caption come from the image read; the
 * task fills the spanned fields afterward.
 */
public class SpannedResult {

    /**
     * The banner image, or the placeholder if the image could not be loaded.
     */
    public Drawable image;

    /**
     * Caption string, which should be shown with the image.
     * Null if there is no image or caption.
     */
    public String caption;

    /**
     * Spanned title
     */
    public Spanned title;

    /**
     * Spanned message body (if defined)
     */
    public Spanned body;

    /**
     * Spanned message footnote (if defined)
     */
    public Spanned footnote;

    /**
     * Only image and caption are taken here. The spanned fields stay null until the task sets
     * them.
     */
    public SpannedResult(ImageResult imageResult) {
        image = imageResult.image;
        caption = imageResult.text;
    }

}
