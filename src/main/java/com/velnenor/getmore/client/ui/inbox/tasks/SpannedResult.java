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
     * 배너 이미지, 이미지를 읽을 수 없으면 placeholder.
     * The banner image, or the placeholder if the image could not be loaded.
     */
    public Drawable image;

    /**
     * 캡션 스트링. 이미지와 함께 보일 수 있다.
     * 이미지가 없거나 캡션이 없다면 null
     * Caption string, which should be shown with the image.
     * Null if there is no image or caption.
     */
    public String caption;

    /**
     * 제목 스트링 Spanned
     * Spanned title
     */
    public Spanned title;

    /**
     * spanned 메시지 본문 (지정된 경우)
     * Spanned message body (if defined)
     */
    public Spanned body;

    /**
     * spanned 푸터 데이터 (지정된 경우)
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
