package com.velnenor.getmore.client.ui.inbox.imagecache;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velnenor.getmore.client.util.ThreadUtils;

/**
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
     * Calculates a power of two scale to be used as inSampleSize when decoding
     * an image via BitmapFactory.Options subject to the max width and height
     * of the decode options.
     *
     * @param options the bounds that BitmapFactory returned for the image
     * @return the inSampleSize that decodes the image scaled down closest to the requested size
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
     * Returns the placeholder image that was given in the constructor.
     *
     * @return the image from the placeholder resource given to this decoder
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
     * Returns the drawable with the given resource.
     *
     * @param drawableResId the resource id
     * @return the drawable
     */
    public Drawable decodeResource(int drawableResId) {
        ThreadUtils.assertOnBackgroundThread();
        return new BitmapDrawable(resources,
                BitmapFactory.decodeResource(resources, drawableResId));
    }

    /**
     * Decodes a drawable from the given array of bytes.
     *
     * @param bytes the bytes of the image
     * @return the decoded drawable
     */
    public Drawable decodeBytes(byte[] bytes) {
        ThreadUtils.assertOnBackgroundThread();
        // BitmapFactory yields null for bytes it cannot decode. The wrapper is still returned.
        return new BitmapDrawable(resources, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    /**
     * Decodes a drawable from the given array of bytes while scaling it
     * down (width, height) to the max width and height of the options.
     *
     * @param bytes the resource bytes
     * @return the decoded drawable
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
