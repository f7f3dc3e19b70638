package com.velnenor.getmore.client.ui.inbox.imagecache;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.database.ResourceStore;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.ThreadUtils;

import java.nio.charset.StandardCharsets;

/**
 * This class is used for reading images from the DB.
 */
public class ImageDbReader {

    // ContentResolver to access the provider
    private final ContentResolver resolver;
    // BitmapDecoder used for decoding the bitmaps
    private final BitmapDecoder decoder;

    public ImageDbReader(ContentResolver resolver, BitmapDecoder decoder) {
        this.resolver = resolver;
        this.decoder = decoder;
    }

    /**
     * Reads the given image resource and decodes it.
     *
     * @param resolver the resource resolver
     * @param contentId the id of the image to read
     * @return the decoded image
     */
    public static Bitmap loadBitmap(ContentResolver resolver, String contentId) {
        // Reads the database, so this must run off the main thread.
        ThreadUtils.assertOnBackgroundThread();
        if (!TextUtils.isEmpty(contentId)) {
            try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(resolver)) {

                ResourceStore resourceStore = databaseClient.getDatabase().getResourceTable();
                byte[] bytes = resourceStore.getResourceData(contentId);
                // Missing data comes back as a zero-length array rather than null.
                if (bytes.length > 0) {
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }

            } catch (SQLiteException e) {
                Logger.logWarning("ImageDbReader: Could not access the database: " + e);
            }
        }
        // Null for an empty id, missing data, undecodable bytes or a database error.
        return null;
    }

    /**
     * Returns the placeholder drawable if requested.
     *
     * @param decodeDefaultDrawable whether to return the placeholder drawable
     * @return the placeholder drawable, or null when it is not requested
     */
    private Drawable getPlaceholder(boolean decodeDefaultDrawable) {
        // The decoder fetches the placeholder and keeps it, so this must also run on a background
        // thread when the placeholder is requested.
        return decodeDefaultDrawable ? decoder.getDefaultDrawable() : null;
    }

    /**
     * Reads image data associated with the given content id from database.
     *
     * @param contentId the content id of the image to read
     * @return the image data, or a zero-length array when there is no image
     */
    private byte[] readBytes(String contentId) {
        // SQLiteException is not caught here; getDrawable turns it into the placeholder.
        ThreadUtils.assertOnBackgroundThread();
        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(resolver)) {
            ResourceStore resourceStore = databaseClient.getDatabase().getResourceTable();
            return resourceStore.getResourceData(contentId);
        }
    }

    /**
     * Returns the drawable from image associated with the given content id.
     *
     * @param contentId the content id of the image to read
     * @param decodeDefaultDrawable whether to return the placeholder drawable when there is no
     *                              image
     * @return the decoded drawable, or the placeholder or null when there is no image
     */
    public Drawable getDrawable(String contentId, boolean decodeDefaultDrawable) {
        // SVG ids are never read from the database, since BitmapFactory cannot decode SVG. Empty
        // and SVG ids reach the database only through this branch's absence, so they cost no
        // query.
        if (TextUtils.isEmpty(contentId) || contentId.endsWith(".svg")) {
            return getPlaceholder(decodeDefaultDrawable);
        } else {
            try {
                byte[] bytes = readBytes(contentId);
                Drawable drawable;
                if (bytes.length == 0) {
                    drawable = getPlaceholder(decodeDefaultDrawable);
                } else if (decoder.options.enabled) {
                    drawable = decoder.decodeScaled(bytes);
                } else {
                    drawable = decoder.decodeBytes(bytes);
                }
                return drawable;
            } catch (SQLiteException e) {
                Logger.logWarning("ImageDbReader: Could not access the database: " + e);
                // A database failure is treated like a missing image.
                return getPlaceholder(decodeDefaultDrawable);
            }
        }
    }

    /**
     * Returns an ImageResult containing the decoded image (or the placeholder) and the text
     * for the given ids.
     *
     * @param imageId the image id of the resource to read
     * @param textId the text id of the resource to read, or null
     * @return an ImageResult holding the image and the text
     */
    public ImageResult loadImageText(String imageId, String textId) {
        ThreadUtils.assertOnBackgroundThread();
        ImageResult result = new ImageResult();
        // The placeholder is set first, so it stays the result for an empty id, missing data or a
        // database error. It is fetched even when a real image replaces it.
        result.image = getPlaceholder(true);
        // Load the image if available
        if (!TextUtils.isEmpty(imageId)) {
            try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(resolver)) {

                ResourceStore resourceStore = databaseClient.getDatabase().getResourceTable();

                byte[] bytes = resourceStore.getResourceData(imageId);
                if (bytes.length > 0) {
                    if (decoder.options.enabled) {
                        result.image = decoder.decodeScaled(bytes);
                    } else {
                        result.image = decoder.decodeBytes(bytes);
                    }
                }

                // The caption is read in the same database session and only when an image id is
                // given. Otherwise the text stays null.
                if (textId != null) {
                    byte[] textBytes = resourceStore.getResourceData(textId);
                    if (textBytes.length > 0) {
                        // Caption bytes are stored as UTF-8.
                        result.text = new String(textBytes, StandardCharsets.UTF_8);
                    }
                }

            } catch (SQLiteException e) {
                Logger.logWarning("ImageDbReader: Could not access the database: " + e);
            }
        }
        return result;
    }

}
