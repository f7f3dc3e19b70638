package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.accounts.Account;
import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.ZenModeConfig;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.util.PrivilegedProvider;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript condition bindings for checking the system settings on the device.
 */
public class Settings {
    /** The provider key to this bridge implementation. */
    public static final String NAME = "_Settings";

    private final Context context;

    /**
     * Constructor, keeps track of the current context.
     * @param context
     *            The context interface for the current system.
     */
    public Settings(Context context) {
        this.context = context;
    }

    // Queries the global, secure, or system settings and returns the name and value column.
    private String queryAsJson(Uri uri) throws JSONException {
        JSONObject result = new JSONObject();
        try (Cursor resultCursor = context.getContentResolver().query(uri,
                                    new String[] {"name", "value"},
                                    null, null, null)) {
            if (resultCursor == null) {
                return "{}";
            }
            try {
                final int nameIndex = resultCursor.getColumnIndexOrThrow("name");
                final int valueIndex = resultCursor.getColumnIndexOrThrow("value");
                while(resultCursor.moveToNext()) {
                    if (!resultCursor.isNull(nameIndex) && !resultCursor.isNull(valueIndex)) {
                        String nameElement = resultCursor.getString(nameIndex);
                        String valueElement = resultCursor.getString(valueIndex);
                        // JSONObject.put replaces an existing key, so when a name repeats, the
                        // later row's value is kept.
                        result.put(nameElement, valueElement);
                    }
                }
            } catch (IllegalArgumentException exc) {
                // Return empty object on missing columns.
            }
        }

        return result.toString();
    }

    /**
     * Returns a string bundle containing a list of configured accounts on the device.
     *
     * @return the configured account list
     */
    @JavascriptInterface
    public String accounts() throws JSONException {
        Bundle args = null;
        Bundle result = PrivilegedProvider.callPrivileged(context, "Account.getAccounts", args);
        // A missing "accounts" array yields "[]". Each element must be an Account, or the cast
        // throws ClassCastException.
        Parcelable[] accounts = result.getParcelableArray("accounts");
        JSONArray array = new JSONArray();
        if (accounts == null) {
            return array.toString();
        }

        for (Parcelable p : accounts){
            Account account = (Account) p;
            JSONObject entry = new JSONObject().put("name", account.name).put("type", account.type);
            array.put(entry);
        }
        return array.toString();
    }

    /**
     * Returns an array of the automatic zen mode rules.
     *
     * @return an array of the automatic zen mode rules
     */
    @JavascriptInterface
    public String automaticZenModeRules() throws JSONException {
        Bundle result = PrivilegedProvider.callPrivileged(context, "Notification.automaticZenModeRules", null);
        // A missing "rules" array returns null, unlike accounts(), which returns "[]". Elements
        // that are not a ZenRule are skipped rather than failing the whole call.
        Parcelable[] rules = result.getParcelableArray("rules");

        if (rules == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (Parcelable rule : rules) {
            ZenModeConfig.ZenRule zenRule;

            try {
                zenRule = (ZenModeConfig.ZenRule) rule;
            } catch (ClassCastException e) {
                continue;
            }

            JSONObject object = new JSONObject().put("enabled", zenRule.enabled)
                    .put("zenMode", zenRule.zenMode)
                    .put("conditionId", zenRule.conditionId.toString());

            array.put(object);
        }

        return array.toString();
    }

	/**
     * Queries the global settings of the device for the specified parameter.
     * Global values include any setting values that spans between user accounts.
     *
     * @param key
     *            the global setting key value
     * @return a string representing the global setting value
     */
    @JavascriptInterface
    public String global(String key) {
        // Returns null when the key is not set.
        return android.provider.Settings.Global.getString(context.getContentResolver(), key);
    }

	/**
     * Returns a string bundle containing all items in the global setting table.
     * Each name refers to its respective global setting name with its value identified.
     *
     * @return a name(key)-value(value) pair of all global settings.
     */
    @JavascriptInterface
    public String globalAll() throws JSONException {
        return queryAsJson(android.provider.Settings.Global.CONTENT_URI);
    }

    /**
     * Returns whether the GPS location service is enabled on the device.
     *
     * @return the GPS service state
     */
    @JavascriptInterface
    public boolean gpsProviderEnabled() {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the current system language set by the user.
     *
     * @return the current system language
     */
    @JavascriptInterface
    public String language() {
        // Returns only the language code, for example "en", without the country.
        Locale current = context.getResources().getConfiguration().locale;
        return (current != null) ? current.getLanguage() : null;
    }

    /**
     * Returns whether the lock screen is enabled on the device.
     *
     * @return the lock screen state
     */
    @JavascriptInterface
    public boolean lockScreenEnabled() {
        Bundle args = new Bundle();
        // Only user 0 is queried, whichever user runs this code.
        args.putInt("userId", 0);
        Bundle result = PrivilegedProvider.callPrivileged(context, "LockScreen.isLockScreenDisabled", args);
        // A missing "disabled" key reads as false, so the lock screen is then reported as enabled.
        return !result.getBoolean("disabled");
    }

    /**
     * Returns whether the lock screen has owner information set.
     *
     * @return the lock screen information state
     */
    @JavascriptInterface
    public boolean lockScreenOwnerInfo() {
        Bundle args = new Bundle();
        args.putInt("userId", 0);
        Bundle result = PrivilegedProvider.callPrivileged(context, "LockScreen.getOwnerInfo", args);
        // A missing or empty "ownerInfo" both give false.
        return !TextUtils.isEmpty(result.getString("ownerInfo"));
    }

    /**
     * Returns whether the lock screen security is enabled on the device.
     *
     * @return the lock screen security state
     */
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public boolean lockScreenProtected() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure needs API 23. It reports whether a PIN, pattern or password is set, not
        // whether the screen is currently locked.
        return keyguardManager.isDeviceSecure();
    }

    /**
     * Returns whether the network location service is enabled on the device.
     *
     * @return the network service state
     */
    @JavascriptInterface
    public boolean networkProviderEnabled() {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Queries the secure settings of the device for the specified parameter.
     *
     * @param key
     *            the secure setting key value
     * @return a string representing the secure setting value
     */
    @JavascriptInterface
    public String secure(String key) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), key);
    }

    /**
     * Returns a string bundle containing all items in the secure setting table.
     * Each name refers to its respective secure setting name with its value identified.
     *
     * @return a name(key)-value(value) pair of all secure settings.
     */
    @JavascriptInterface
    public String secureAll() throws JSONException {
        return queryAsJson(android.provider.Settings.Secure.CONTENT_URI);
    }

	/**
     * Returns whether the SmartLock feature is enabled and active.
     *
     * @return the smartlock state
     */
    @JavascriptInterface
    public boolean smartLockManaged() {
        Bundle args = new Bundle();
        // As in the other lock screen queries, only user 0 is checked.
        args.putInt("userId", 0);
        Bundle result = PrivilegedProvider.callPrivileged(context, "SmartLock.isSmartLockManaged", args);
        // Return true if missing.
        return result.getBoolean("status", true);
    }

	/**
     * Queries the system settings of the device for the specified parameter.
     *
     * @param key
     *            the system setting key value
     * @return a string representing the system setting value
     */
    @JavascriptInterface
    public String system(String key) {
        return android.provider.Settings.System.getString(context.getContentResolver(), key);
    }

    /**
     * Returns a string bundle containing all items in the system setting table.
     * Each name refers to its respective system setting name with its value identified.
     *
     * @return a name(key)-value(value) pair of all system settings.
     */
    @JavascriptInterface
    public String systemAll() throws JSONException {
        return queryAsJson(android.provider.Settings.System.CONTENT_URI);
    }

    /**
     * Returns whether WiFi Calling is available or not.
     *
     * @return the WiFi calling state
     */
    @JavascriptInterface
    public boolean wfcAvailable() {
        Bundle outcome = PrivilegedProvider.callPrivileged(context, "WifiCalling.isWifiCallingEnabled", null);
        // A missing "status" key reads as false.
        return outcome.getBoolean("status", false);
    }
}
