/*
 * Checks packages one at a time by asking the package manager for each one's info.
 */
package com.velnenor.getmore.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether packages are installed on the device.
 */
public final class InstallChecker {

    private InstallChecker() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra data; only whether the NameNotFoundException is thrown
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when every package is installed.
     */
    public static boolean areInstalled(Context context, String[] packageNames) {
        // Stops at the first missing package. An empty array gives true, and the array must not be
        // null.
        for (String packageName : packageNames) {
            if (!isInstalled(context, packageName)) {
                return false;
            }
        }
        return true;
    }
}
