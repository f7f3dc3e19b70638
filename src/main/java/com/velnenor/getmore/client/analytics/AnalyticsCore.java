/*
 * Holds the shared state and helpers used by the data-platform event loggers. init stores the
 * application context and decides once whether analytics are enabled. Each logger checks that
 * flag, validates fields with requireFields, stamps the event with formatTimestamp and passes the
 * JSON to saveEvent. saveEvent queues a SaveEventTask, which later reads appContext and
 * getCountryCode. init must run before any logger, otherwise the flag stays false and nothing is
 * recorded.
 */
package com.velnenor.getmore.client.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.cta.CtaRequirements;
import com.velnenor.gtm.GtmSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class AnalyticsCore {

    /**
     * Set only by init; while it is null, saveEvent drops events instead of queueing them.
     */
    static Context appContext;
    static boolean analyticsEnabled;

    /**
     * Initializes AnalyticsCore, needs to be called before using any analytics calls.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // analytics are off on CTA devices and when GTM is not enabled
        analyticsEnabled = !CtaRequirements.isCtaDevice(context) // checks CTA
                && GtmSettings.getEnabledState(context) == 1; // checks GTM
        Logger.logVerbose("Dataplatform analytics enabled: " + analyticsEnabled);
    }

    static String formatTimestamp(long timestamp) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // loggers may run on any thread.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH).format(new Date(timestamp));
    }

    static void saveEvent(long timestamp, JSONObject json) {
        if (appContext == null) {
            Logger.logVerbose("Could not save event " + "Context is null");
        } else if (json == null) {
            Logger.logVerbose("Could not save event " + "is null");
        } else {
            // Queues the write on the shared AsyncTask pool, so the caller returns before the
            // event reaches the database.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new SaveEventTask(json, timestamp));
        }
    }

    static void requireFields(String eventType, Object... fields) {
        if (fields == null) {
            throw new IllegalArgumentException("Mandatory event field null or empty for event type: " + eventType);
        }
        for (Object o : fields) {
            // Rejects null and any value whose toString is empty, such as ""; enum constants
            // always pass because their names are non-empty.
            if (!(o != null && !o.toString().isEmpty())) {
                throw new IllegalArgumentException("Mandatory event field null or empty for event type: " + eventType);
            }
        }
    }

    static String getCountryCode(Context context) {
        String countryCode = null;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String simCountry = tm.getSimCountryIso();
            // If the SIM gives no country, the network country is used instead, but not on CDMA
            // phones.
            if (TextUtils.isEmpty(simCountry) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                simCountry = tm.getNetworkCountryIso();
            }
            if (!TextUtils.isEmpty(simCountry)) {
                // Upper-cased with Locale.US so that "de" becomes "DE" whatever the default locale
                // is; the method returns null when neither source gives a value.
                countryCode = simCountry.toUpperCase(Locale.US);
            }
        }
        return countryCode;
    }

}
