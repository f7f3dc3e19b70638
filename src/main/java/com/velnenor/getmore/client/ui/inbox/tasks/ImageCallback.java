package com.velnenor.getmore.client.ui.inbox.tasks;

import android.graphics.drawable.Drawable;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * A callback interface that returns a fetched image to the view it's intended for.
 */
public interface ImageCallback extends InboxHost {
    /**
     * Set the fetched image at the position on the backing list.
     * @param position Which list item this image is intended for.
     * @param image The fetched image.
     */
    void setImage(int position, Drawable image);
}
