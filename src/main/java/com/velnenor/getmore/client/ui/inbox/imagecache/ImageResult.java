package com.velnenor.getmore.client.ui.inbox.imagecache;

import android.graphics.drawable.Drawable;

/**
 * The result of an image text load
 */
public class ImageResult {

    /**
     * The image.
     */
    public Drawable image;

    /**
     * The image caption.
     */
    public String text;

}
