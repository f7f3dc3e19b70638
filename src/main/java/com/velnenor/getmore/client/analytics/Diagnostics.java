package com.velnenor.getmore.client.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.velnenor.getmore.client.intelligence.condition.ConditionEngine;
import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.client.util.FileUtils;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.ThreadUtils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for collecting diagnostics information to be saved to storage. Only active on
 * non-user builds.
 */
public class Diagnostics {
    /**
     * Build.TYPE is "user" on release builds. Every other build type turns collection on, and each
     * public method checks this flag, so on user builds they do nothing.
     */
    public static final boolean isDebugBuild = !"user".equals(android.os.Build.TYPE);
    private final JSONObject report;
    private final Context context;

    /**
     * Constructor, please pass in the application context.
     */
    public Diagnostics(Context context) {
        this(context, new JSONObject());
    }

    /**
     * The given report is kept by reference, so entries added through this instance show up in the
     * caller's object.
     */
    public Diagnostics(Context context, JSONObject report) {
        this.context = context;
        this.report = report;
    }

    /**
     * Runs on every save and replaces "metadata" each time, so the timestamp reflects the latest
     * save. If any put fails, the whole block is left out and the rest of the report is still
     * written.
     */
    private void addMetadata() {
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("Timestamp", System.currentTimeMillis());
            ContentResolver contentResolver = context.getContentResolver();
            String androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            metadata.put("AndroidID", androidID);
            String model = android.os.Build.DEVICE;
            metadata.put("Device", model);
            String buildType = android.os.Build.TYPE;
            metadata.put("Buildtype", buildType);
            metadata.put("AppVersion", ServiceUrls.VALUE_APP_VERSION);
            String locale = Locale.getDefault().getLanguage();
            metadata.put("Locale", locale);
            report.put("metadata", metadata);
        } catch (JSONException e) {
            Logger.logVerbose("Could not add meta data to the diagnostics file: " + e);
        }
    }

    /**
     * Saves diagnostics information to storage.
     */
    public void save() {
        // getBytes("UTF-8") can throw UnsupportedEncodingException, which is an IOException, so
        // the single catch covers both encoding and file failures.
        if (isDebugBuild) {
            final String filename = "diagnostics.json";
            try {
                addMetadata();
                FileUtils.writeFile(context, filename, report.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                BugEvents.logCriticalBug("Failed saving diagnostics file: " +  e);
            }
        }
    }

    /**
     * Adds the provided ConditionEngine contents to the diagnostics information.
     */
    public void addCache(final ConditionEngine conditionEngine) {
        // Any exception from the export is caught so that adding diagnostics never throws to the
        // caller. The exception text takes the place of the cache string.
        if (isDebugBuild) {
            String cacheString;
            try {
                cacheString = conditionEngine.exportCache();
            } catch (Exception e) {
                cacheString = e.toString();
            }
            try {
                report.put("cache", new JSONObject(cacheString));
            } catch (JSONException e) {
                ThreadUtils.logMessage("Unexpected JSONException: " + e);
            }
        }
    }

    /**
     * Adds the currently interesting values to the diagnostics information. Sorted under the
     * upper-level provider field.
     * @param provider the value provider queried
     * @param data the data to be associated with the value provider
     */
    public void addContext(final String provider, final JSONObject data) {
        if (isDebugBuild) {
            try {
                // The "context" section is created on first use. A repeated provider name
                // overwrites the data stored earlier for it.
                JSONObject context = report.optJSONObject("context");
                if (context == null) {
                    context = new JSONObject();
                    report.put("context", context);
                }
                context.put(provider, data);
            } catch (JSONException e) {
               ThreadUtils.logMessage("Unexpected JSONException: " + e);
            }
        }
    }

    /**
     * Adds the resulting processed data values to the diagnostics information. Sorted under the
     * upper-level rule id.
     * @param ruleId the rule the data belongs to
     * @param data the data to be associated with the rule
     */
    public void addResult(final String ruleId, final JSONObject data) {
        if (isDebugBuild) {
            try {
                // The "result" section is created on first use. A repeated rule id replaces the
                // earlier data.
                JSONObject result = report.optJSONObject("result");
                if (result == null) {
                    result = new JSONObject();
                    report.put("result", result);
                }
                result.put(ruleId, data);
            } catch (JSONException e) {
                ThreadUtils.logMessage("Unexpected JSONException: " + e);
            }
        }
    }
}
