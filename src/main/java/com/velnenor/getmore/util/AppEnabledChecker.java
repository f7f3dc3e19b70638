/*
 * Answers whether this package may run, using its own enabled state in the package manager.
 */
package com.velnenor.getmore.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's master gate: nothing starts and no database is opened while the app is disabled.
 */
public final class AppEnabledChecker {

    private AppEnabledChecker() {
    }

    /**
     * True unless this package has been disabled through the package manager. The default state
     * follows the manifest's enabled flag.
     */
    public static boolean isEnabled(Context context) {
        switch (context.getPackageManager().getApplicationEnabledSetting(context.getPackageName())) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                // With no explicit setting, the package manager's default is the enabled flag from
                // the app's manifest.
                return context.getApplicationInfo().enabled;
            default:
                // Every disabled state, including one set by the user or disabled until used,
                // returns false.
                return false;
        }
    }
}
