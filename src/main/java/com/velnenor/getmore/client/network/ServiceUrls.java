/*
 * Builds the relative request paths and query strings that CloudClient resolves against its base
 * URLs, filling them with device, build, locale and settings values. getManifestUrl reports
 * locale, versions, device, build, network codes and a package check as query parameters. The
 * message and resource paths use the manifest's baseUrl, and the diagnostics and analytics paths
 * carry version and device details. Several helpers open a ProviderDatabaseClient in
 * try-with-resources, so each call reads through the content provider again.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.MockSkipSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.notification.NotificationHelper;
import com.velnenor.getmore.client.util.PackageVersions;

import java.util.Locale;

public class ServiceUrls {
    /**
     * API_VERSION is sent as api, and TIP_VERSION as tipLevel, in the manifest query only.
     */
    private static final int API_VERSION = 1;
    private static final int TIP_VERSION = 2;
    /**
     * The code is sent as version, while the installed package's own version code goes separately
     * as versionService. VALUE_APP_VERSION is the value used by diagnostics, analytics and the
     * sync start log.
     */
    public static final int VALUE_APP_VERSION_CODE = 2359340;
    public static final String VALUE_APP_VERSION = "1.2.A.0.44";

    /**
     * SystemProperties.get returns an empty string for an unset property, so these getters can put
     * empty values into the query.
     */
    private static String getCustomerId() {
        return SystemProperties.get("ro.somc.customerid");
    }

    private static String getDevice() {
        return SystemProperties.get("ro.semc.product.device");
    }

    private static String getModel() {
        return SystemProperties.get("ro.semc.product.model");
    }

    private static String getSimConfigIds() {
        return SystemProperties.get("persist.sys.sim_config_ids");
    }

    private static String getBuildId() {
        return SystemProperties.get("ro.build.id");
    }

    /**
     * In debug builds a mock-skip flag can force the reported build type to user. Otherwise the
     * system property is returned. The database client is closed on either path.
     */
    private static String getBuildType(Context context) {
        if (NotificationHelper.DEBUG_BUILD) {
            try (ProviderDatabaseClient databaseClient =
                    new ProviderDatabaseClient(context.getContentResolver())) {
                MockSkipSettings mockSkip = new MockSkipSettings(databaseClient.getDatabase());
                if (mockSkip.getFlag("debug-force-build-type-user")) {
                    return "user";
                }
            }
        }
        return SystemProperties.get("ro.build.type");
    }

    public static String getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // API 24 and later read the first entry of the locale list, and older releases read the
        // single locale field. For example, US English gives en_US, and a null locale gives an
        // empty string.
        Locale locale = Build.VERSION.SDK_INT >= 24
                ? config.getLocales().get(0)
                : config.locale;
        if (locale != null) {
            return locale.toString();
        }
        return "";
    }

    /**
     * Returns true only when all three named checks are mock-skipped. If any one of them is not,
     * the result is false.
     */
    private static boolean isDebugMode(Context context) {
        try (ProviderDatabaseClient databaseClient =
                new ProviderDatabaseClient(context.getContentResolver())) {
            MockSkipSettings mockSkip = new MockSkipSettings(databaseClient.getDatabase());
            return mockSkip.isMockSkip("minDaysSinceLastShown")
                    && mockSkip.isMockSkip("minDaysRunning")
                    && mockSkip.isMockSkip("minDaysSinceThisShown");
        }
    }

    /**
     * Looks up the first package name and falls back to the second, returning true if either is
     * installed.
     */
    private static boolean hasLutPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.velnenor.lut.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                pm.getPackageInfo("com.sonyericsson.lut.android", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e2) {
                return false;
            }
        }
    }

    /**
     * Reads the rate that SyncTask.applySampleRate stores from the manifest, and reports it
     * exactly as stored.
     */
    private static int getUploadSampleRate(Context context) {
        try (ProviderDatabaseClient databaseClient =
                new ProviderDatabaseClient(context.getContentResolver())) {
            return new AppSettings(databaseClient.getDatabase()).getDataplatformSampleRate();
        }
    }

    public static String getManifestUrl(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Uri.Builder builder = new Uri.Builder().appendPath("manifest");
        builder.appendQueryParameter("locale", getLocale(context));
        builder.appendQueryParameter("api", String.valueOf(API_VERSION));
        builder.appendQueryParameter("version", String.valueOf(VALUE_APP_VERSION_CODE));
        builder.appendQueryParameter("versionService",
                String.valueOf(PackageVersions.getAppVersionCode(context.getPackageManager())));
        builder.appendQueryParameter("device", getDevice());
        builder.appendQueryParameter("model", getModel());
        builder.appendQueryParameter("cid", getCustomerId());
        builder.appendQueryParameter("sid", getSimConfigIds());
        builder.appendQueryParameter("bid", getBuildId());
        builder.appendQueryParameter("buildType", getBuildType(context));
        // mcc and mnc come from the resource configuration and are 0 when undefined.
        builder.appendQueryParameter("mcc", String.valueOf(config.mcc));
        builder.appendQueryParameter("mnc", String.valueOf(config.mnc));
        // Sent as the text true or false.
        builder.appendQueryParameter("lut", String.valueOf(hasLutPackage(context)));
        builder.appendQueryParameter("tipLevel", String.valueOf(TIP_VERSION));
        return builder.build().toString();
    }

    /**
     * The segments are resource, the manifest baseUrl and the label. appendPath encodes each
     * segment, so a baseUrl of a/b becomes the single segment a%2Fb.
     */
    public static String getResourceUrl(String baseUrl, String label) {
        return new Uri.Builder().appendPath("resource").appendPath(baseUrl).appendPath(label).build().toString();
    }

    /**
     * Segments are message, baseUrl, hash and name; e.g. an empty hash gives message/b/n
     * instead of message/b/h/n.
     */
    public static String getMessageUrl(String baseUrl, String hash, String name) {
        Uri.Builder builder = new Uri.Builder().appendPath("message");
        builder.appendPath(baseUrl);
        if (!TextUtils.isEmpty(hash)) {
            builder.appendPath(hash);
        }
        builder.appendPath(name);
        return builder.build().toString();
    }

    public static String getDiagnosticsUrl(Context context) {
        Uri.Builder builder = new Uri.Builder().appendPath("diagnostics");
        // The second segment is the device's android_id secure setting, followed by
        // VALUE_APP_VERSION.
        builder.appendPath(Settings.Secure.getString(context.getContentResolver(), "android_id"));
        builder.appendPath(VALUE_APP_VERSION);
        return builder.build().toString();
    }

    public static String getAnalyticsUrl(Context context) {
        Uri.Builder builder = new Uri.Builder().appendPath("analytics");
        builder.appendQueryParameter("app_version", VALUE_APP_VERSION);
        builder.appendQueryParameter("device_build_version", String.valueOf(Build.VERSION.SDK_INT));
        // This reads Build.TYPE directly, so the debug override in getBuildType does not affect
        // analytics.
        builder.appendQueryParameter("device_build_type", Build.TYPE);
        builder.appendQueryParameter("device_name", getDevice());
        builder.appendQueryParameter("device_model", getModel());
        // Both debug_mode (1 or 0) and upload_sample_rate open their own database client on each
        // call.
        builder.appendQueryParameter("debug_mode", isDebugMode(context) ? "1" : "0");
        builder.appendQueryParameter("upload_sample_rate",
                String.valueOf(getUploadSampleRate(context)));
        return builder.build().toString();
    }
}
