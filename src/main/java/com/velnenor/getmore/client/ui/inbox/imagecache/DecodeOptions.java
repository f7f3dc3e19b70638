package com.velnenor.getmore.client.ui.inbox.imagecache;

/**
 * Options for decoding an image.
 */
public final class DecodeOptions {
    // disable | enable indication
    public boolean enabled = false;
    // maximum width of the decoded image
    public int maxWidth = -1;
    // maximum height of the decoded image
    public int maxHeight = -1;
}
