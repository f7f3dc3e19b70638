package com.velnenor.getmore.client.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.client.ui.NotificationHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class takes care of showing notifications asking the user to update Getmore.
 *
 */
public class UpdateNotifier {

    /**
     * Returns an intent to the Play Store page of the application.
     *
     * @param pm  PackageManager instance.
     * @param packageVersion  Different supported package versions.
     * @return  An intent that can be sent to startActivity.
     */
    public static Intent getMarketIntent(final PackageManager pm, final int packageVersion) {
        // Returns null when the store package is missing or disabled, or when no activity handles
        // the link.
        try {
            final PackageInfo marketPackage = pm.getPackageInfo("com.android.vending", 0);

            // The market may have been disabled or removed from the system image. Do not show an
            // update notification in such case.
            if (marketPackage == null || !marketPackage.applicationInfo.enabled) {
                return null;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        String link;
        switch (packageVersion) {
        // Version 1 opens the page for com.velnenor.getmore and version 2 opens the page for
        // this client. Any other value gives null.
        case 1:
            link = "market://details?id=com.velnenor.getmore";
            break;
        case 2:
            link = "market://details?id=com.velnenor.getmore.client";
            break;
        default:
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK is needed so the intent can be started from outside an activity, such as from a
        // notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Check that we are on a device that has the play store.
        // MATCH_DEFAULT_ONLY limits the match to activities that accept implicit launches, which
        // is what startActivity would resolve.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
        if (!resolveInfos.isEmpty()) {
            return intent;
        } else {
            return null;
        }
    }

    /**
     * Checks if there is a newer version of the application available and if so sends
     * a notification to the user.
     *
     * @param context  The current Context.
     */
    public static void onPackageReplaced(final Context context) {
        Logger.logVerbose("Application package was replaced");
        AppSettings db = StateLoader.loadState(context.getContentResolver());
        updateNotificationIfNeeded(context, db);
    }

    /**
     * The count and last-shown time are reset before the check, so showUpdateNotification treats
     * the notification as eligible right after a package change.
     */
    private static void updateNotificationIfNeeded(Context context, AppSettings db) {
        // Reset all sync state and update notification state. This is done regardless
        // of any update notification.
        NotificationHelper.cancelNotification(context, 1);
        db.setUpdateCount(0);
        db.setUpdateLastTimeShown(0L);// Reset this so the notification can be shown again.
        db.clearSyncState();

        boolean updateCheckOverdue = isUpdateCheckOverdue(db);
        boolean updateAvailable =
            isPackageVersionOutdated(db, context.getPackageManager());
        // When neither condition holds, the two-step flag is cleared.
        if (updateAvailable || updateCheckOverdue) {
            showUpdateNotification(context, db, updateCheckOverdue, updateAvailable);
        } else {
            // Make sure that two-steps update flag is false to be ready for new update.
            db.setTwoStepsUpdate(false);
        }
    }

    private static void showUpdateNotification(Context context, AppSettings db,
            boolean updateCheckOverdue, boolean outdatedPackage) {

        ThreadUtils.assertOnBackgroundThread();
        Resources resources = context.getResources();
        int showCount = db.getUpdateCount();
        int maxShow = resources.getInteger(R.integer.notification_update_max_show);
        long lastShown = db.getUpdateLastTimeShown();
        int showIntervalDays = resources.getInteger(R.integer.notification_update_min_days);
        long now = System.currentTimeMillis();

        // The notification is shown at most maxShow times and no sooner than showIntervalDays
        // after the last one. A lastShown of 0 passes the interval check.
        if (showCount < maxShow
            && TimeUnit.MILLISECONDS.toDays(now - lastShown) >= showIntervalDays) {

            boolean twoStepsUpdate = db.isTwoStepsUpdate();
            // Mark that two-steps update takes place if outdated package and overdue update check.
            if (!twoStepsUpdate && outdatedPackage && updateCheckOverdue) {
                twoStepsUpdate = true;
                db.setTwoStepsUpdate(twoStepsUpdate);
            }
            PackageManager pm = context.getPackageManager();
            // An outdated service package links to the com.velnenor.getmore page, and an overdue
            // check links to this client's page.
            Intent marketIntent = outdatedPackage
                        ? getMarketIntent(pm, 1)
                        : getMarketIntent(pm, 2);
            // The count and timestamp advance only when a notification is actually shown.
            if (marketIntent != null) {
                showCount++;
                db.setUpdateCount(showCount);
                db.setUpdateLastTimeShown(now);
                NotificationHelper.showUpdateNotification(context, marketIntent, outdatedPackage,
                        updateCheckOverdue, twoStepsUpdate);
            }
        }
    }

    public static boolean isUpdateCheckOverdue(AppSettings db) {
        // Equal versions do not count as overdue; only a strictly larger minimum does.
        int minAppVersion = db.getMinAppVersion();
        return ServiceUrls.VALUE_APP_VERSION_CODE < minAppVersion;
    }

    public static boolean isPackageVersionOutdated(AppSettings db,
        PackageManager packageManager) {

        // The package is outdated when the stored service version code is below the required
        // minimum.
        return PackageVersions.getStoredVersionCode(db, packageManager) < db.getMinServiceVersion();
    }

    /**
     * Resets the stored service version, checks if a newer version is available and if so sends
     * a notification to the user.
     *
     * @param context  The current Context.
     */
    public static void onPrivilegedPackageReplaced(final Context context) {
        Logger.logVerbose("Privileged application package was replaced");
        AppSettings db = StateLoader.loadState(context.getContentResolver());
        // The stored service version is cleared before updateNotificationIfNeeded, which compares
        // it through PackageVersions.
        db.setCurrentServiceVersion(0);
        updateNotificationIfNeeded(context, db);
    }

    public static boolean needsUpdate(final AppSettings db, final PackageManager packageManager) {
        boolean updateCheckOverdue = isUpdateCheckOverdue(db);
        boolean updateAvailable = isPackageVersionOutdated(db, packageManager);
        return updateCheckOverdue || updateAvailable;
    }

    /**
     * Unlike updateNotificationIfNeeded, this resets no counters, so the show limit and interval
     * still apply. It returns true whenever an update is needed, even if no notification is shown.
     */
    public static boolean checkForUpdate(final Context context) {
        AppSettings db = StateLoader.loadState(context.getContentResolver());
        boolean updateCheckOverdue = UpdateNotifier.isUpdateCheckOverdue(db);
        boolean updateAvailable = UpdateNotifier
                    .isPackageVersionOutdated(db, context.getPackageManager());
        if (updateAvailable || updateCheckOverdue) {
            UpdateNotifier.showUpdateNotification(context, db, updateCheckOverdue,
                    updateAvailable);
            return true;
        } else {
            return false;
        }
    }
}
