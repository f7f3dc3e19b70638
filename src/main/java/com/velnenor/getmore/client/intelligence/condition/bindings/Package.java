package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.PackageSizeQuery;
import com.velnenor.getmore.UsageStatsWrapper;
import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PrivilegedProvider;
import com.velnenor.getmore.client.util.TriggerScore;
import com.velnenor.getmore.util.InstallChecker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScriptBridge for package related functions.
 */
public class Package {
    /**
     * Name under which this bridge is exposed to scripts.
     */
    public static final String NAME = "_Package";

    private final Context context;
    private final PackageManager packageManager;
    /**
     * Maps package name to its usage JSON string. It is loaded once per instance and stays null if
     * no stats arrive.
     */
    private Map<String, String> usageStatsByPackage;

    public Package(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * Queries yearly-interval usage from the same moment one calendar year ago up to now. Every
     * later usageStats call reads from this snapshot.
     */
    private void loadUsageStats() throws JSONException {
        if (usageStatsByPackage == null) {
            Calendar year = Calendar.getInstance();
            long endTime = year.getTimeInMillis();
            // Calendar.add clamps the day, so running on Feb 29 starts at Feb 28 of the previous
            // year.
            year.add(Calendar.YEAR, -1);
            long startTime = year.getTimeInMillis();

            Bundle arguments = new Bundle();
            arguments.putInt("intervalType", UsageStatsManager.INTERVAL_YEARLY);
            arguments.putLong("beginTime", startTime);
            arguments.putLong("endTime", endTime);

            Bundle response = PrivilegedProvider.callPrivileged(context,
                    "UsageStats.queryUsageStats", arguments);
            Parcelable[] stats = response != null ? response.getParcelableArray("stats") : null;

            if (stats != null) {
                usageStatsByPackage = new HashMap<>();
                for (Parcelable parcelable : stats) {
                    UsageStats usageStats = (UsageStats)parcelable;
                    JSONObject usageStatsJson = new JSONObject();
                    usageStatsJson.put("daysSinceLastUsed", TriggerScore.daysSince(usageStats.getLastTimeUsed()));
                    // Integer division truncates to whole hours: 5,400,000 ms gives 1.
                    usageStatsJson.put("hoursInForeground", usageStats.getTotalTimeInForeground() / 3600000L);
                    usageStatsJson.put("daysTimeRangeStart", TriggerScore.daysSince(usageStats.getFirstTimeStamp()));
                    usageStatsJson.put("daysTimeRangeEnd", TriggerScore.daysSince(usageStats.getLastTimeStamp()));
                    usageStatsJson.put("launchCount", new UsageStatsWrapper(usageStats).getLaunchCount());

                    // If a package appears in more than one yearly bucket, the later bucket
                    // replaces the earlier one.
                    usageStatsByPackage.put(usageStats.getPackageName(), usageStatsJson.toString());
                }
            }
        }
    }

    /**
     * Disabled and test-only apps are always excluded. System apps, including updated system apps,
     * are kept only when includeSystem is true.
     */
    private boolean isIncluded(ApplicationInfo info, boolean includeSystem) {
        boolean isTestOnly = (info.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0;
        boolean isSystem = (info.flags & (ApplicationInfo.FLAG_SYSTEM |
                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        return info.enabled && !isTestOnly && (includeSystem || !isSystem);
    }

    /**
     * Get a list of all available package names that receive the Xperia services activate
     * service broadcast and declare account types in their meta data.
     *
     * @return JSON array with package names
     */
    @JavascriptInterface
    public String appsPoweredByXperiaServices() {
        // Lists receivers of the activate-service action, skipping both home packages and this app
        // itself. A package is listed only if its metadata holds a nonzero account_types int.
        JSONArray array = new JSONArray();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE");
        List receivers = packageManager.queryBroadcastReceivers(intent, 0);
        Iterator iterator = receivers.iterator();
        while (iterator.hasNext()) {
            ResolveInfo receiver = (ResolveInfo)iterator.next();
            if (receiver.activityInfo != null) {
                String packageName = receiver.activityInfo.packageName;
                if ("com.sonyericsson.home".equals(packageName)
                        || "com.velnenor.home".equals(packageName)
                        || context.getPackageName().equals(packageName)) {
                    continue;
                }

                // A package removed between the receiver query and this lookup is skipped.
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                            PackageManager.GET_META_DATA);
                    Bundle metaData = packageInfo.applicationInfo.metaData;
                    if (metaData != null) {
                        // Bundle.getInt returns 0 when the key is absent or not an int, so such
                        // packages are left out.
                        int accountTypes = metaData.getInt("com.velnenor.xperiaservices.account_types");
                        if (accountTypes != 0) {
                            array.put(packageName);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return array.toString();
    }

    /**
     * Check if the provided package has the provided set of permissions.
     *
     * @param permissions comma-separated list of permissions to check
     * @param packageName the package to check permissions for
     * @return true if all provided permissions exist
     */
    @JavascriptInterface
    public boolean checkPermissions(String permissions, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // Entries are not trimmed, so "a, b" checks " b" with a leading space.
        String[] permissionArray = permissions.split(",");
        for (String permission : permissionArray) {
            // -1 is PERMISSION_DENIED. The first denied permission ends the check with false.
            if (packageManager.checkPermission(permission, packageName) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check what component handles the provided action and category.
     *
     * @param action query by the provided action, can be null
     * @param category query with the provided category, can be null
     * @return a JSON object with { "pkgName": packageName, "name": className }
     */
    @JavascriptInterface
    public String defaultActivityFor(String action, String category) {
        JSONObject obj = new JSONObject();
        Intent intent = new Intent();

        // A null or empty action or category is left off the intent instead of being set to an
        // empty value.
        if(!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if(!TextUtils.isEmpty(category)) {
            intent.addCategory(category);
        }

        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo == null) {
            // No resolvable activity gives the empty object "{}".
            return obj.toString();
        } else {
            try {
                obj.put("name", resolveInfo.activityInfo.name);
                obj.put("pkgName", resolveInfo.activityInfo.packageName);
            } catch (JSONException e) {
                return obj.toString();
            }
            return obj.toString();
        }
    }

    /**
     * Get whether there is an activity installed on the phone that can handle
     * the provided action. Use the provided uri if not null to query for a
     * specific data format.
     *
     * @param action action to check
     * @param uriString uri to check, can be null
     * @return true if at least one activity was found
     */
    @JavascriptInterface
    public boolean hasActivity(String action, String uriString) {
        Intent intent = new Intent(action);
        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            intent.setData(uri);
        }
        // Flags of 0, unlike the other lookups here, also count activities that lack
        // CATEGORY_DEFAULT.
        return packageManager.resolveActivity(intent, 0) != null ? true : false;
    }

    /**
     * Get whether there is an activity with the provided package name and class
     * name that exists and is enabled.
     *
     * @param packageName the package which contains the class
     * @param className the fully qualified name of the activity class
     * @return true if the activity exists and is enabled
     */
    @JavascriptInterface
    public boolean hasActivityByClassName(String packageName, String className) {
        Intent intent = new Intent();
        // This is an explicit component, so resolution only succeeds if that exact activity exists
        // and is enabled.
        intent.setClassName(packageName, className);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null;
    }

    /**
     * Check whether the current device supports a particular feature
     *
     * @param featureName The name of the feature to check
     * @return true if the feature is available, false otherwise
     */
    @JavascriptInterface
    public boolean hasSystemFeature(String featureName) {
        return packageManager.hasSystemFeature(featureName);
    }

    @JavascriptInterface
    public boolean installed(String packageName) {
        return InstallChecker.isInstalled(context, packageName);
    }

    /**
     * Get a JSON object containing various package specifics.
     *
     * @param packageName the package to query
     * @return JSON object with properties "daysSinceFirstInstall", "daysSinceLastUpdate", "versionName",
     *         "versionCode", "applicationLabel", "enabled", "installer", or null if the package is not found
     */
    @JavascriptInterface
    public String info(String packageName) throws JSONException {
        JSONObject obj = new JSONObject();

        int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES;

        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, flags);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;

            obj.put("daysSinceFirstInstall", TriggerScore.daysSince(pkgInfo.firstInstallTime));
            obj.put("daysSinceLastUpdate", TriggerScore.daysSince(pkgInfo.lastUpdateTime));
            obj.put("versionName", pkgInfo.versionName);
            obj.put("versionCode", pkgInfo.versionCode);
            obj.put("applicationLabel", packageManager.getApplicationLabel(appInfo));
            obj.put("enabled", appInfo.enabled);
            obj.put("installer", packageManager.getInstallerPackageName(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Could not find package with name: " + packageName);
            // An unknown package returns null rather than an empty object.
            return null;
        }

        return obj.toString();
    }

    /**
     * Get a list containing the names of all installed applications.
     *
     * @param includeSystem whether system apps should be included in the list or not
     * @return JSON array with package names
     */
    @JavascriptInterface
    public String installedApplications(boolean includeSystem) {
        JSONArray installedApplications = new JSONArray();
        // Uses the same filter as installedPackages, but starts from ApplicationInfo entries
        // instead of PackageInfo.
        List<ApplicationInfo> applicationInfo = packageManager.getInstalledApplications(0);

        Iterator<ApplicationInfo> it = applicationInfo.iterator();
        while (it.hasNext()) {
            ApplicationInfo info = it.next();
            if (isIncluded(info, includeSystem)) {
                installedApplications.put(info.packageName);
            }
        }

        return installedApplications.toString();
    }

    /**
     * Get a list containing the names of all installed packages.
     *
     * @param includeSystem whether system packages should be included in the list or not
     * @return JSON array with package names
     */
    @JavascriptInterface
    public String installedPackages(boolean includeSystem) {
        JSONArray installedApplications = new JSONArray();
        List<PackageInfo> packageInfo = packageManager.getInstalledPackages(0);

        Iterator<PackageInfo> it = packageInfo.iterator();
        while (it.hasNext()) {
            PackageInfo info = it.next();
            if (isIncluded(info.applicationInfo, includeSystem)) {
                installedApplications.put(info.packageName);
            }
        }

        return installedApplications.toString();
    }

    /**
     * Get the installer package name for an application.
     *
     * @param packageName name to check installer for
     * @return installer package name or null
     */
    @JavascriptInterface
    public String installer(String packageName) {
        String pkgName = null;
        try {
            pkgName = packageManager.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            Logger.logError("Could not get installer for package with name: " + packageName);
        }
        return pkgName;
    }

    /**
     * Get the total size of a package by resolving the name.
     *
     * @param packageName name to get size for
     * @return size in bytes, or -1 if it could not be resolved
     */
    @JavascriptInterface
    public long size(String packageName) throws ConditionException {
        // The size query is asynchronous. This waits up to 500 ms for the callback and returns -1
        // on timeout or when no stats arrive.
        CountDownLatch latch = new CountDownLatch(1);
        final PackageStatsHolder holder = new PackageStatsHolder();

        PackageSizeQuery query = new PackageSizeQuery(packageManager);
        query.getPackageSize(packageName,  new IPackageStatsObserver.Stub() {
            @Override public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                // The callback runs on another thread. Writing the holder before countDown makes
                // the value visible to the waiting thread once await returns true.
                holder.packageStats = pStats;
                latch.countDown();
            }
        });

        long size = -1;
        try {
            if (latch.await(500L, TimeUnit.MILLISECONDS)) {
                if (holder.packageStats != null) {
                    // Sums code, data and cache sizes across internal and external storage. For
                    // example, 10,000 code + 5,000 data + 2,000 cache with the external fields at
                    // 0 gives 17,000.
                    size = holder.packageStats.cacheSize
                            + holder.packageStats.codeSize
                            + holder.packageStats.dataSize
                            + holder.packageStats.externalCacheSize
                            + holder.packageStats.externalCodeSize
                            + holder.packageStats.externalDataSize
                            + holder.packageStats.externalMediaSize
                            + holder.packageStats.externalObbSize;
                }
            }
        } catch(InterruptedException e) {
            // An interrupt during the wait is reported as a ConditionException.
            throw new ConditionException("Timeout getting package size info: " + packageName);
        }

        return size;
    }

    /**
     * Get a JSON object containing usage stats data for the package during the last year.
     *
     * @param packageName the package to query
     * @return JSON object with properties "daysSinceLastUsed", "hoursInForeground", "daysTimeRangeStart",
     *         "daysTimeRangeEnd", "launchCount", or an empty object if there is no data
     */
    @JavascriptInterface
    public String usageStats(String packageName) throws JSONException {
        loadUsageStats();

        String usageStats = usageStatsByPackage != null
                ? usageStatsByPackage.get(packageName) : null;
        // A package without usage data, or no usage data at all, gives "{}".
        return usageStats == null ? "{}" : usageStats;
    }

    /**
     * Mutable box that lets the anonymous observer hand its result back to size().
     */
    static class PackageStatsHolder {
        public PackageStats packageStats;
    }
}
