package com.velnenor.getmore.client.ui.inbox.imagecache;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velnenor.getmore.client.util.ThreadUtils;

/**
 * Bitmap을 디코딩하는 데 도움이되는 클래스. 캐시하지는 않는다.
 * Helper class for decoding bitmaps, it does not cache them though.
 */
public class BitmapDecoder {

    private final Resources resources;
    public final DecodeOptions options;
    private final int resourceId;
    /**
     * Filled on the first getDefaultDrawable call. The same instance is returned to every later
     * caller.
     */
    private Drawable cachedDrawable;

    public BitmapDecoder(Resources resources, int placeholderResId) {
        this(resources, placeholderResId, null);
    }

    public BitmapDecoder(
            Resources resources,
            int placeholderResId,
            DecodeOptions decodeOptions) {
        this.resources = resources;
        // Without options, scaling is disabled and both maxima are -1.
        if (decodeOptions == null) {
            options = new DecodeOptions();
        } else {
            options = decodeOptions;
        }
        resourceId = placeholderResId;
    }

    /**
     * 주어진 옵션의 최대 높이와 폭에 따라 BitmapFactory.Options에 의해 이미지를
     * 디코딩 할 때 inSampleSize로 사용할 2의 승수 배율을 계산한다.
     * Calculates a power of two scale to be used as inSampleSize when decoding
     * an image via BitmapFactory.Options subject to the max width and height
     * of the decode options.
     *
     * @param options 이미지를 디코딩 할 때 BitmapFactory로부터 반환된 옵션 bounds
     * @return 요청된 크기에 가장 가까운 비트맵을 얻기 위해 원본을 축소하여 디코딩할 수 있을 때 inSampleSize로 사용하는 배수
     */
    private int calculateSampleSize(BitmapFactory.Options options) {
        int newHeight = options.outHeight;
        int newWidth = options.outWidth;
        int inSampleSize = 1;
        int reqHeight = this.options.maxHeight;
        int reqWidth = this.options.maxWidth;
        // The loop stops before either half-size drops to the maximum, so the result may stay
        // larger than the maximum. For example, 4000x3000 with a 1000x1000 maximum gives a sample
        // size of 2, which decodes 2000x1500.
        if (newHeight > reqHeight || newWidth > reqWidth) {
            final int halfHeight = newHeight / 2;
            final int halfWidth = newWidth / 2;
            // 절반의 높이와 폭이 모두 최대 높이/폭보다 큰 동안 inSampleSize를 두 배로 한다.
            // Keep doubling inSampleSize while both the halved height and width
            // still exceed the max height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 생성자에 주어진 대체 이미지를 반환한다.
     * Returns the placeholder image that was given in the constructor.
     *
     * @return 초기화될 때 비트맵 디코더의 대체 리소스로부터의 이미지
     */
    public Drawable getDefaultDrawable() {
        // The first call decodes a resource, which is why this is kept off the main thread.
        ThreadUtils.assertOnBackgroundThread();
        if (cachedDrawable == null) {
            cachedDrawable = decodeResource(resourceId);
        }
        return cachedDrawable;
    }

    /**
     * 주어진 리소스 이름을 가진 드로이블을 반환한다.
     * Returns the drawable with the given resource.
     *
     * @param drawableResId 리소스 아이디
     * @return 드로이블
     */
    public Drawable decodeResource(int drawableResId) {
        ThreadUtils.assertOnBackgroundThread();
        return new BitmapDrawable(resources,
                BitmapFactory.decodeResource(resources, drawableResId));
    }

    /**
     * 주어진 바이트 배열로부터 드로이블을 디코딩한다.
     * Decodes a drawable from the given array of bytes.
     *
     * @param bytes 배열에 있는 바이트
     * @return 디코딩한 드로이블
     */
    public Drawable decodeBytes(byte[] bytes) {
        ThreadUtils.assertOnBackgroundThread();
        // BitmapFactory yields null for bytes it cannot decode. The wrapper is still returned.
        return new BitmapDrawable(resources, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    /**
     * 옵션의 최대 넓이와 높이에 맞게 축소하면서 주어진 바이트 배열에서 드로이블을 디코딩한다.
     * Decodes a drawable from the given array of bytes while scaling it
     * down (width, height) to the max width and height of the options.
     *
     * @param bytes 자원 배열
     * @return 디코딩한 드로이블
     */
    public Drawable decodeScaled(byte[] bytes) {
        ThreadUtils.assertOnBackgroundThread();
        BitmapFactory.Options previewDecodeOptions = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        previewDecodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, previewDecodeOptions);
        previewDecodeOptions.inSampleSize = calculateSampleSize(previewDecodeOptions);
        // Must be reset before the second pass, or that pass would again return no bitmap.
        previewDecodeOptions.inJustDecodeBounds = false;
        return new BitmapDrawable(resources,
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, previewDecodeOptions));
    }

}
