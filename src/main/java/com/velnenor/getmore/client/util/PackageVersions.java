/*
 * Reads installed version codes through PackageManager for the getmore and gettoknowit packages,
 * and caches the getmore code in AppSettings. A package that is not installed yields 0 or false
 * instead of an exception.
 */
package com.velnenor.getmore.client.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.getmore.client.database.AppSettings;

public final class PackageVersions {
    private static final String GETMORE_PACKAGE_NAME = "com.velnenor.getmore";
    private static final String GET_TO_KNOW_IT_PACKAGE_NAME = "com.velnenor.gettoknowit";
    private static final int GET_TO_KNOW_IT_PACKAGE_V1_VERSION_CODE = 4194314;
    private static final int GET_TO_KNOW_IT_PACKAGE_V2_VERSION_CODE = 4456452;

    public static int getAppVersionCode(PackageManager packageManager) {
        // Stays 0 when the package is not installed.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(GETMORE_PACKAGE_NAME, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    public static int getStoredVersionCode(AppSettings appSettings, PackageManager packageManager) {
        int code = appSettings.getCurrentServiceVersion();
        // A stored code of 0 or less counts as unset, so the installed code is fetched and saved;
        // if the package is missing, 0 is saved and the lookup repeats on the next call.
        if (code <= 0) {
            code = getAppVersionCode(packageManager);
            appSettings.setCurrentServiceVersion(code);
        }
        return code;
    }

    public static boolean isGetToKnowItVersionOne(PackageManager packageManager) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(GET_TO_KNOW_IT_PACKAGE_NAME, 0);
            // The comparison is at-or-above, and the version-two threshold is larger, so any
            // install that passes the version-two check also passes this one.
            return packageInfo.versionCode >= GET_TO_KNOW_IT_PACKAGE_V1_VERSION_CODE;
        } catch (PackageManager.NameNotFoundException iexception) {
            return false;
        }
    }

    public static boolean isGetToKnowItVersionTwo(PackageManager packageManager) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(GET_TO_KNOW_IT_PACKAGE_NAME, 0);
            return packageInfo.versionCode >= GET_TO_KNOW_IT_PACKAGE_V2_VERSION_CODE;
        } catch (PackageManager.NameNotFoundException iexception) {
            return false;
        }
    }
}
