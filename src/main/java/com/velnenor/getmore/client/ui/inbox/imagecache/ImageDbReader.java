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
 * DB로부터 이미지를 읽도록 사용된다.
 * This class is used for reading images from the DB.
 */
public class ImageDbReader {

    // provider에 접근하기 위한 ContentResolver
    // ContentResolver to access the provider
    private final ContentResolver resolver;
    // 디코드 비트맵에 사용한 BitmapDecoder
    // BitmapDecoder used for decoding the bitmaps
    private final BitmapDecoder decoder;

    public ImageDbReader(ContentResolver resolver, BitmapDecoder decoder) {
        this.resolver = resolver;
        this.decoder = decoder;
    }

    /**
     * 주어진 이미지 그림파일을 읽어 디코딩 한다.
     * Reads the given image resource and decodes it.
     *
     * @param resolver 리소스 resolver
     * @param contentId 읽고자 하는 이미지에 해당하는 아이디
     * @return 디코딩 된 그림파일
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
     * 요청된 경우 placeholder drawable을 반환한다.
     * Returns the placeholder drawable if requested.
     *
     * @param decodeDefaultDrawable placeholder drawable을 반환할지의 여부
     * @return placeholder drawable 객체 혹은 요청되지 않은 경우에는 null
     */
    private Drawable getPlaceholder(boolean decodeDefaultDrawable) {
        // The decoder fetches the placeholder and keeps it, so this must also run on a background
        // thread when the placeholder is requested.
        return decodeDefaultDrawable ? decoder.getDefaultDrawable() : null;
    }

    /**
     * 데이터베이스로부터 주어진 콘턴츠 아이디와 관련된 그림파일 데이터를 읽는다.
     * Reads image data associated with the given content id from database.
     *
     * @param contentId 읽을 그림파일과 관련된 콘턴츠 아이디
     * @return 그림파일의 데이터 또는 이미지가 없는 경우에는 길이가 0인 바이트 배열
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
     * 주어진 콘턴츠 아이디와 관련된 그림파일로부터의 드로이블을 반환한다.
     * Returns the drawable from image associated with the given content id.
     *
     * @param contentId 읽을 그림파일과 관련된 콘턴츠 아이디
     * @param decodeDefaultDrawable 이미지가 없을 때 placeholder drawable을 반환할지 여부
     * @return 디코딩된 드로이블, 또는 이미지가 없는 경우에는 placeholder 혹은 null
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
     * 주어진 아이디의 디코딩된 이미지(또는 placeholder)와 텍스트를 가지고 있는 ImageResult를 반환한다.
     * Returns an ImageResult containing the decoded image (or the placeholder) and the text
     * for the given ids.
     *
     * @param imageId 읽을 리소스의 이미지 아이디
     * @param textId 읽을 리소스의 텍스트 아이디, 없으면 null이다.
     * @return 이미지와 텍스트를 가지고 있는 ImageResult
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
