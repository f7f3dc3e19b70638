/*
 * Asks the given PackageManager for a package's size by reflectively invoking
 * getPackageSizeInfo(String, IPackageStatsObserver), so results arrive through the caller's
 * observer rather than as a return value.
 */
package com.velnenor.getmore;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

/**
 * Invokes the hidden PackageManager.getPackageSizeInfo through reflection.
 */
public class PackageSizeQuery {
    private final PackageManager packageManager;

    public PackageSizeQuery(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /** @noinspection JavaDoc*/
    public void getPackageSize(String packageName, IPackageStatsObserver observer) {
        try {
            // getDeclaredMethod searches only PackageManager itself, and any lookup or invocation
            // failure is rethrown as IllegalStateException.
            Method method = PackageManager.class.getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            method.invoke(packageManager, packageName, observer);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to invoke getPackageSizeInfo", e);
        }
    }
}
