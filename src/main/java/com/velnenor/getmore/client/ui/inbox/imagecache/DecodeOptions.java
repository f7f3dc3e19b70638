package com.velnenor.getmore.client.ui.inbox.imagecache;

/**
 * 이미지를 디코딩할 옵션.
 * Options for decoding an image.
 */
public final class DecodeOptions {
    // disable | enable 표시
    // disable | enable indication
    public boolean enabled = false;
    // 디코딩 된 이미지의 maximum width
    // maximum width of the decoded image
    public int maxWidth = -1;
    // 디코딩 된 이미지의 maximum height
    // maximum height of the decoded image
    public int maxHeight = -1;
}
