/*
 * Reads and writes named system settings as "1"/"0" strings, only for names in the allow set. A
 * write first checks the allow set and skips the insert when the current value already matches.
 * Otherwise it inserts a name/value row through the privileged provider at the setting's content
 * URI. Public entry points log a critical bug when called on the main thread.
 */
package com.velnenor.getmore.client.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.util.Collections;
import java.util.Set;

/**
 * Wrapper for the specific settings we want to read and write to.
 *
 */
public final class SystemSettings {

    /**
     * Wrapped read-only so the allowed names cannot change after class load.
     */
    private static final Set<String> allowedSettings =
            Collections.unmodifiableSet(new AllowedSettingsSet());

    public static boolean isSettingEnabled(ContentResolver contentResolver, String setting) {
        ThreadUtils.assertOnBackgroundThread();
        String settingValue = readSetting(contentResolver, setting);
        // Any value other than "1", including null for an unset setting, counts as disabled.
        return "1".equals(settingValue);
    }

    public static boolean enableSetting(Context context, String setting) {
        ThreadUtils.assertOnBackgroundThread();
        return writeSetting(context, true, setting);
    }

    private static boolean writeSetting(Context context, boolean enable, String setting) {

        if (!SystemSettings.isAllowedSetting(setting)) {
            Logger.logWarning("Tried to modify disallowed setting.");
            return false;
        }

        // Example: disabling a setting that reads "0" or is unset returns true without writing.
        if (enable == SystemSettings.isSettingEnabled(context.getContentResolver(), setting)) {
            // If we're already in that state just return done
            return true;
        }

        ContentValues values = new ContentValues();
        values.put(Settings.NameValueTable.NAME, setting);
        values.put(Settings.NameValueTable.VALUE, enable ? "1" : "0");

        Uri settingUri = getSettingUri(setting);
        // False when no URI is mapped or the insert returns null. A failed provider check throws
        // SecurityException instead.
        return settingUri != null && PrivilegedProvider.insertPrivileged(context, settingUri, values) != null;
    }

    public static boolean isAllowedSetting(String setting) {
        return allowedSettings.contains(setting);
    }

    private static Uri getSettingUri(String setting) {

        // An allowed name with no case here makes writeSetting return false.
        switch (setting) {
            case "intelligent_backlight":
                return Settings.System.CONTENT_URI;

            default:
                Logger.logWarning("Failed to fetch Uri for setting with name " + setting);
                return null;
        }
    }

    private static String readSetting(final ContentResolver contentResolver, final String key) {
        String result;
        switch (key) {
            case "intelligent_backlight":
                result = Settings.System.getString(contentResolver, key);
                break;
            default:
                Logger.logWarning("Tried to read disallowed setting : " + key);
                // This marker is not "1", so an unknown key reads as disabled.
                result = "Setting not supported";
        }
        return result;
    }

    public static boolean disableSetting(Context context, String setting) {
        ThreadUtils.assertOnBackgroundThread();
        return writeSetting(context, false, setting);
    }
}
