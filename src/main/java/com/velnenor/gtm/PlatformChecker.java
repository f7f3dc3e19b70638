/*
 * Tells whether the package named in checkAvailability is installed by asking the package manager
 * for its version code.
 */
package com.velnenor.gtm;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks for the services platform that Tag Manager runs on.
 */
final class PlatformChecker {
    /**
     * The platform's version code, or -1 when it is not installed.
     */
    static int checkAvailability(Context context) {
        try {
            // Flags of 0 ask for no extra package details, since only versionCode is read.
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught, so any other lookup failure reaches the
            // caller.
            return -1;
        }
    }
}
