package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.PrivilegedProvider;

/**
 * JavaScript condition bindings for checking whether the phone uses the default theme, the default ringtone,
 * the default notification sound and the default wallpaper.
 */
public class Personalization {
    /** The provider key to this bridge implementation. */
    public static final String NAME = "_Personalization";

    private Context context;

    /**
     * Constructor
     * @param context
     *            The context interface for the current system.
     */
    public Personalization(Context context) {
        this.context = context;
    }

    // for both default notification and ringtone
    private int checkDefaultSound(int ringtoneOrNot) {
        String propName;
        switch (ringtoneOrNot) {
            case RingtoneManager.TYPE_NOTIFICATION:
                propName = "ro.config.notification_sound";
                break;
            case RingtoneManager.TYPE_RINGTONE:
                propName = "ro.config.ringtone";
                break;
            default:
                return -1;
        }

        // Without a reference title from the build property there is nothing to compare against,
        // so the state is unknown rather than "not default".
        String ringtoneTitle = new SystemProp().string(propName);
        if (TextUtils.isEmpty(ringtoneTitle)) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        // Null means no sound is currently set for this type, which is reported as unknown.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneOrNot);
        if (uri == null) {
            return -1;
        }

        int ret = -1;
        String[] cols = { MediaStore.Audio.AudioColumns.DISPLAY_NAME };
        // Only the first row is compared. The try-with-resources closes the cursor even if
        // getString throws.
        try (Cursor cursor = contentResolver.query(uri, cols, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The comparison is exact and case-sensitive, so a title that differs only in
                    // letter case counts as 0.
                    ret = ringtoneTitle.equals(cursor.getString(0)) ? 1 : 0;
                }
            }
        }
        return ret;
    }

    /**
     * Returns whether the current notification sound is the default one.
     * The return values are:
     *
     * <ul>
     *    <li>0 - the current notification sound is not the default</li>
     *    <li>1 - the current notification sound is the default</li>
     *    <li>-1 - the default notification sound could not be determined</li>
     * </ul>
     *
     * @return the notification sound state
     */
    @JavascriptInterface
    public int isDefaultNotification() {
        return checkDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Returns whether the current ringtone is the default one.
     * The return values conform to the same structure as in {@link #isDefaultNotification()}
     *
     * @return the ringtone state
     */
    @JavascriptInterface
    public int isDefaultRingtone() {
        return checkDefaultSound(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Returns whether the current theme is the default one.
     * The return values are:
     *
     * <ul>
     *     <li>0 - the currently selected theme is not the default</li>
     *     <li>1 - the currently selected theme is the default theme</li>
     *     <li>-1 - the theme information is not available</li>
     * </ul>
     *
     * @return the theme state
     */
    @JavascriptInterface
    public int isDefaultTheme() {
        // Both skins are always fetched. If either call returns null, or either bundle lacks
        // "name", the result stays at -1.
        int ret = -1;
        Bundle args = null;
        Bundle current = PrivilegedProvider.callPrivileged(context, "Skins.getCurrentSkin", args);
        Bundle defaultInfo = PrivilegedProvider.callPrivileged(context, "Skins.getDefaultSkin", args);
        if (current != null && defaultInfo != null) {
            String currentId = current.getString("name");
            String defaultId = defaultInfo.getString("name");
            if (currentId != null && defaultId != null) {
                ret =  currentId.equals(defaultId) ? 1 : 0;
            }
        }
        return ret;
    }

    /**
     * Returns whether the home and lock screen wallpaper is the default.
     *
     * @return the wallpaper state
     * @throws ConditionException
     *            if wallpaper manager is not found
     */
    @TargetApi(24)
    @JavascriptInterface
    public boolean isDefaultWallpaper() throws ConditionException {
        // getWallpaperId needs API 24. The ids of both the system and the lock wallpaper are read,
        // and both must match for true.
        WallpaperManager wallpaper = WallpaperManager.getInstance(context);
        if (wallpaper == null) {
            throw new ConditionException("WallpaperManager instance is null");
        }
        int systemId = wallpaper.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        int lockId = wallpaper.getWallpaperId(WallpaperManager.FLAG_LOCK);

        return systemId == 1 && lockId == 2;
    }
}
