/*
 * Exposes activity-launching calls to action scripts under the name Intent. Each method builds an
 * Android intent from the script's arguments, hands it to ActivityLauncher and returns its success
 * flag to the script. View URIs are limited to a fixed allow-list, and one method goes through
 * PrivilegedProvider instead.
 */
package com.velnenor.getmore.client.intelligence.action.bindings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.client.util.AudioEffects;
import com.velnenor.getmore.client.util.PrivilegedProvider;
import com.velnenor.getmore.common.ActivityLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Intent {
    public static final String NAME = "Intent";
    /**
     * Entries are matched by exact string equality, so a listed URI with an extra query parameter
     * or different letter case is rejected.
     */
    public static final List APPROVED_URIS = Collections.unmodifiableList(new ArrayList() {
        {
            add("gtki://pages/fundamentals/basics_ios");
            add("gtki://pages/fundamentals/basics_other");
            add("gtki://pages/fundamentals/business");
            add("gtki://pages/fundamentals/essentials");
            add("gtki://pages/fundamentals/security");
            add("gtki://pages/personalization");
            add("market://details?id=com.velnenor.moviecreator.rmm");
        }
    });

    private final Context context;

    public Intent(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public boolean startActionView(String uri) {
        boolean launched = false;
        if (APPROVED_URIS.contains(uri)) {
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            launched = ActivityLauncher.launch(context, intent);
        }
        return launched;
    }

    @JavascriptInterface
    public boolean startActivity(String action) {
        // Unlike startActionView, no allow-list applies here; the action is passed on as given.
        android.content.Intent intent = new android.content.Intent(action);
        return ActivityLauncher.launch(context, intent);
    }

    @JavascriptInterface
    @Deprecated
    public boolean startActivity(String action, @Deprecated String uri) {
        // The uri argument is ignored, so this overload behaves exactly like
        // startActivity(action).
        return startActivity(action);
    }

    @JavascriptInterface
    public boolean startAppNotificationSettingsActivity(String packageName) {
        // Returns false without launching when the package is not installed. Otherwise the
        // settings screen receives both the package name and its uid as extras.
        int uid;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName,
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            uid = info.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        android.content.Intent intent = new android.content.Intent(
                "android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", packageName);
        intent.putExtra("app_uid", uid);
        return ActivityLauncher.launch(context, intent);
    }

    @JavascriptInterface
    public boolean startApplication(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage gives null for a package with no launchable activity, and that
        // null is passed to ActivityLauncher as is.
        return ActivityLauncher.launch(context,
                packageManager.getLaunchIntentForPackage(packageName));
    }

    @JavascriptInterface
    public boolean startEnrichedCallingComposer(String phoneNumber) {
        android.content.Intent intent = new android.content.Intent(
                "com.velnenor.holla.COMPOSE_CALL");
        intent.putExtra("extra_callplus_opened_from", "GetMore");
        intent.putExtra("extra_callplus_phonenumber", phoneNumber);
        return ActivityLauncher.launch(context, intent);
    }

    /**
     * Returns false without launching when either audio effect state reads 1, because the && chain
     * stops before ActivityLauncher is called.
     */
    @JavascriptInterface
    public boolean startEqualizer() {
        // Can't launch equalizer if Clear Audio+ or DSEE HX is enabled.
        return AudioEffects.getClearAudioPlusState(context) != 1 &&
                AudioEffects.getDseeHxState(context) != 1 &&
                ActivityLauncher.launch(context, "com.sonyericsson.soundenhancement",
                        "EqualizerActivity");
    }

    @JavascriptInterface
    public boolean startExternalActivity(String packageName, String className) {
        return ActivityLauncher.launch(context, packageName, className);
    }

    @JavascriptInterface
    public boolean startInternalActivity(String className) {
        // Same as startExternalActivity but with this client's own package, so className must name
        // one of its activities.
        return startExternalActivity("com.velnenor.getmore.client", className);
    }

    @JavascriptInterface
    public boolean startPrivilegedActivity(String action) {
        // The action travels in a Bundle under "action" to PrivilegedProvider's
        // "Activity.startActivity" call, and the reply's "launched" boolean is returned.
        Bundle args = new Bundle();
        args.putString("action", action);
        Bundle bundle = PrivilegedProvider.callPrivileged(
                context, "Activity.startActivity", args);
        return bundle.getBoolean("launched");
    }

    @JavascriptInterface
    public boolean startXperiaCare(String category) {
        Uri uri = Uri.parse("help://com.velnenor.helpapp/support");
        // Adds app, category and version query parameters to the fixed help URI, taking the
        // version from the version code constant in ServiceUrls.
        Uri.Builder builder = uri.buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("category", category)
                .appendQueryParameter("version",
                        String.valueOf(ServiceUrls.VALUE_APP_VERSION_CODE));
        android.content.Intent intent = new android.content.Intent(
                android.content.Intent.ACTION_VIEW, builder.build());
        return ActivityLauncher.launch(context, intent);
    }
}
