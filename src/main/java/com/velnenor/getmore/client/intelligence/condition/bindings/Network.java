package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PrivilegedProvider;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScriptBridge for network related functions.
 */
public class Network {
    /**
     * Name under which this bridge is exposed to scripts.
     */
    public static final String NAME = "_Network";

    private final Context context;
    private SparseArray<ApplicationData> appDataCache;
    private int cachedDays;

    public Network(Context context) {
        this.context = context;
    }

    /**
     * Fills appDataCache with per-uid mobile tx/rx totals for the last `days` days. It reloads
     * only when nothing is cached yet or the day span differs, so repeated calls with the same
     * span reuse the first snapshot. A missing response or a missing array leaves the cache as it
     * was.
     */
    private void loadStats(int days) throws ConditionException {
        if (appDataCache == null || cachedDays != days) {
            long now = System.currentTimeMillis();
            // For example, days = 7 puts start 604,800,000 ms before now.
            long start = now - TimeUnit.DAYS.toMillis(days);

            Bundle arguments = new Bundle();
            arguments.putInt("networkType", ConnectivityManager.TYPE_MOBILE);
            arguments.putLong("startTime", start);
            arguments.putLong("endTime", now);

            Bundle response = PrivilegedProvider.callPrivileged(context,
                    "NetworkStats.summary", arguments);
            if (response != null) {
                int[] uids = response.getIntArray("uids");
                long[] rx = response.getLongArray("rx");
                long[] tx = response.getLongArray("tx");

                if (uids != null && rx != null && tx != null) {
                    int count = uids.length;
                    // The three arrays are matched by index. A length difference means uids can't
                    // be paired with their byte counts, so the load fails instead.
                    if (count != rx.length || count != tx.length) {
                        throw new ConditionException("Array size mismatch, uids " + uids.length + ", rxBytes " + rx.length + ", txBytes " + tx.length);
                    }

                    // The cache and its day span are only replaced together, after the length
                    // check has passed.
                    appDataCache = new SparseArray<>(count);
                    cachedDays = days;

                    for (int i = 0; i < count; i++) {
                        // SparseArray.put replaces any earlier value, so a repeated uid keeps its
                        // last pair.
                        appDataCache.put(uids[i], new ApplicationData(tx[i], rx[i]));
                    }
                }
            }
        }
    }

    /**
     * Check if there is a network connection available.
     *
     * @return true if a network connection is available
     */
    @JavascriptInterface
    public boolean hasNetworkAccess() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Get mobile network statistics for a package, using network type {@link ConnectivityManager#TYPE_MOBILE}.
     *
     * @param pkgName the package name
     * @param days the number of days to collect statistics from
     * @return stats as JSON on the form { "rx": 0, "tx": 0 }
     */
    @JavascriptInterface
    public String packageStatsMobile(String pkgName, int days) throws ConditionException, JSONException {
        // Returns null for an unknown package. Returns "{}" when the summary has no row for the
        // uid.
        PackageManager pm = context.getPackageManager();
        int uid;
        try {
            uid = pm.getApplicationInfo(pkgName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Could not find package with name: " + pkgName);
            return null;
        }

        String json = null;
        loadStats(days);
        // If no summary could be loaded, this falls back to a single query for this uid.
        if (appDataCache == null) {
            json = packageStatsMobileForUid(days, uid);
        } else {
            ApplicationData data = appDataCache.get(uid);
            if (data == null) {
                json = "{}";
            } else {
                JSONObject obj = data.asJsonObject();
                json = obj.toString();
            }
        }
        return json;
    }

    /**
     * Get mobile network statistics for a uid over the last days, using network type
     * {@link ConnectivityManager#TYPE_MOBILE}.
     *
     * @param days the number of days to collect statistics from
     * @param uid the uid for which the data is requested
     * @return stats as JSON on the form { "rx": 0, "tx": 0 }
     */
    @JavascriptInterface
    public String packageStatsMobileForUid(int days, int uid) throws JSONException {
        // If the provider returns no bundle, the result is the empty object "{}".
        JSONObject obj = new JSONObject();

        long now = System.currentTimeMillis();
        long start = now - TimeUnit.DAYS.toMillis(days);

        Bundle arguments = new Bundle();
        arguments.putInt("networkType", ConnectivityManager.TYPE_MOBILE);
        arguments.putLong("startTime", start);
        arguments.putLong("endTime", now);
        arguments.putInt("uid", uid);

        Bundle response = PrivilegedProvider.callPrivileged(context,
                "NetworkStats.summaryForUid", arguments);
        if (response != null) {
            // Bundle.getLong yields 0 for an absent key, so a partial response reports 0 for the
            // missing side.
            long rx = response.getLong("rx");
            long tx = response.getLong("tx");

            obj.put("rx", rx);
            obj.put("tx", tx);
        }

        return obj.toString();
    }

    /**
     * Check if a total amount of mobile data connection exceeds the provided value.
     *
     * @param days the number of days to collect statistics from
     * @param threshold threshold in bytes
     * @return true if the threshold has been exceeded
     */
    @JavascriptInterface
    public boolean totalStatsMobileExceeds(int days, long threshold) throws ConditionException {
        // Summing stops at the first point where the total is strictly above the threshold. A
        // total equal to the threshold is not exceeding: tx 300 + rx 200 = 500 against 500 gives
        // false.
        loadStats(days);

        long totalData = 0L;
        // Without a loaded summary nothing counts towards the threshold.
        for (int i = 0; appDataCache != null && i < appDataCache.size(); i++) {
            ApplicationData data = appDataCache.valueAt(i);
            totalData += data.getCombinedData();
            if (totalData > threshold) {
                return true;
            }
        }
        return false;
    }


    /**
     * Get wifi SSID name if connected.
     *
     * @return current connection SSID, or null if there is no connection info
     */
    @JavascriptInterface
    public String wifiSSID() {
        // The SSID is passed on exactly as WifiInfo reports it, with no quote stripping or other
        // cleanup.
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String name = null;
        if (wifiInfo != null) {
            name = wifiInfo.getSSID();
        }
        return name;
    }

    /**
     * Immutable byte totals for one uid over the cached period.
     */
    static class ApplicationData {
        private final long txBytes;
        private final long rxBytes;

        ApplicationData(long txBytes, long rxBytes) {
            this.txBytes = txBytes;
            this.rxBytes = rxBytes;
        }

        /**
         * Get tx and rx amount in bytes.
         *
         * @return tx and rx data amount as JSONObject
         */
        public JSONObject asJsonObject() {
            JSONObject obj = new JSONObject();
            // put with a constant key and a long value does not fail here, so the catch never
            // changes the result.
            try {
                obj.put("tx", txBytes);
                obj.put("rx", rxBytes);
            } catch (JSONException e) {

            }
            return obj;
        }

        public long getCombinedData() {
            // For example, 1,024 tx + 2,048 rx = 3,072 bytes.
            return txBytes + rxBytes;
        }
    }
}
