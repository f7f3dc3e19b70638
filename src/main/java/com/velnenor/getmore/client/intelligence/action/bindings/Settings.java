/*
 * Lets action scripts open system settings screens under the name Settings. Short names are mapped
 * either to full intent actions by toAction or to explicit activity components by toComponent. A
 * name with no mapping is tried with each known settings prefix in turn until one launches. enable
 * forwards to SystemSettings.
 */
package com.velnenor.getmore.client.intelligence.action.bindings;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.util.SystemSettings;
import com.velnenor.getmore.common.ActivityLauncher;

public class Settings {
    public static final String NAME = "Settings";
    /**
     * open tries these prefixes in this order for names that toAction does not know.
     */
    private static final String[] prefixes = new String[] {
            "android.settings.",
            "com.android.settings."
    };

    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    /**
     * Returns the result of SystemSettings unchanged, and SystemSettings decides which setting
     * names are accepted.
     */
    @JavascriptInterface
    public boolean enable(String setting) {
        return SystemSettings.enableSetting(context, setting);
    }

    /**
     * Returns null for unknown names, which tells open to fall back to the prefix loop.
     */
    private String toAction(String name) {
        switch (name) {
            case "SHOW_CALL_SETTINGS":
                return "android.telecom.action.SHOW_CALL_SETTINGS";
            case "SHOW_CONTACT":
                return "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";
            case "SHOW_APPLICATION_DETAILS":
                return "android.settings.APPLICATION_DETAILS_SETTINGS";
            default:
                return null;
        }
    }

    /**
     * Maps a page name to a fixed package and activity class. It returns null for unknown names,
     * which makes openSubPage return false.
     */
    private ComponentName toComponent(String name) {
        switch (name) {
            case "SHOW_APP_NOTIFICATIONS":
                return new ComponentName("com.android.settings",
                        "com.android.settings.Settings$NotificationAppListActivity");
            case "SHOW_DATA_USAGE":
                return new ComponentName("com.android.settings",
                        "com.android.settings.Settings$DataUsageSummaryActivity");
            case "SHOW_SOMC_APP_NOTIFICATIONS":
                return new ComponentName("com.sonyericsson.settings",
                        "com.velnenor.settings.notifications.NotificationSettings");
            case "SHOW_SOMC_ANSWERING_MACHINE":
                return new ComponentName("com.android.server.telecom",
                        "com.android.server.telecom.am.SomcAmSetting");
            case "SHOW_APPLICATIONS":
                return new ComponentName("com.android.settings",
                        "com.android.settings.applications.ManageApplications");
            case "SHOW_SECURITY":
                return new ComponentName("com.android.settings",
                        "com.android.settings.Settings$SecuritySettingsActivity");
            case "SHOW_THEMES":
                return new ComponentName("com.velnenor.runtimeskinning.picker",
                        "com.velnenor.runtimeskinning.picker.SkinPickerActivity");
            case "SHOW_DO_NOT_DISTURB":
                return new ComponentName("com.android.settings",
                        "com.android.settings.Settings$ZenModeSettingsActivity");
            default:
                return null;
        }
    }

    @JavascriptInterface
    public boolean open(String action) {
        return open(action, null);
    }

    @JavascriptInterface
    public boolean open(String action, String data) {
        // The null check comes first because a switch on a null String throws
        // NullPointerException.
        if (action == null) return false;
        String openAction = toAction(action);
        // openAction may still be null here; the loop below sets the real action before any
        // launch.
        android.content.Intent intent = new android.content.Intent(openAction);
        // The data is attached once, before the loop, so every prefixed attempt carries it.
        if (data != null) intent.setData(Uri.parse(data));
        if (openAction == null) {
            // For example, "WIFI_SETTINGS" tries "android.settings.WIFI_SETTINGS" first and
            // "com.android.settings.WIFI_SETTINGS" only if that fails. The method returns false
            // when neither launches.
            for (String prefix : prefixes) {
                intent.setAction(prefix + action);
                if (ActivityLauncher.launch(context, intent))
                    return true;
            }
            return false;
        } else {
            // A mapped action gets a single attempt with no prefix fallback.
            return ActivityLauncher.launch(context, intent);
        }
    }

    @JavascriptInterface
    public boolean openSubPage(String name) {
        if (name == null) return false;
        ComponentName componentName = toComponent(name);
        if (componentName == null) return false;
        android.content.Intent intent = new android.content.Intent();
        intent.setComponent(componentName);
        return ActivityLauncher.launch(context, intent);
    }
}
