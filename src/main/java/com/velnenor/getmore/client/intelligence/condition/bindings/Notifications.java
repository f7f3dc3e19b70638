package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.util.PrivilegedProvider;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScriptBridge for notification related functions.
 */
public class Notifications {
    /**
     * Name under which this bridge is exposed to scripts.
     */
    public static final String NAME = "_Notifications";

    private final Context context;

    public Notifications(Context context) {
        this.context = context;
    }

    /**
     * Get the currently active notifications (status bar) and the recent ones.
     *
     * @param daysBackMax collect notifications posted this amount of days back, -1 for any time
     * @param all include recent notifications or not
     * @return JSON array with { "name": string, "time": timestamp, "id": number }
     */
    @JavascriptInterface
    public String list(int daysBackMax, boolean all) throws JSONException {
        // Active notifications come first. When `all` is set, historical ones are appended after
        // them, so the output order is active, then recent.
        Bundle response = PrivilegedProvider.callPrivileged(context, "Notification.activeNotifications", null);
        Parcelable[] parcelables = response.getParcelableArray("notifications");

        if (all && parcelables != null) {
            Bundle arguments = new Bundle();
            arguments.putInt("count", 0);
            response = PrivilegedProvider.callPrivileged(context, "Notification.historicalNotifications", arguments);
            Parcelable[] recents = response.getParcelableArray("notifications");
            if (recents != null) {
                Parcelable[] merged = new Parcelable[parcelables.length + recents.length];
                System.arraycopy(parcelables, 0, merged, 0, parcelables.length);
                System.arraycopy(recents, 0, merged, parcelables.length, recents.length);
                parcelables = merged;
            } else {
                // If history is requested but returns no array, the whole result is empty,
                // including the active notifications already fetched.
                return new JSONArray().toString();
            }
        }

        if (parcelables == null) {
            return new JSONArray().toString();
        } else {
            // With -1, capTime is Long.MIN_VALUE, so every post time passes the filter.
            long capTime = Long.MIN_VALUE;
            if (daysBackMax != -1) {
                long now = System.currentTimeMillis();
                // The window is daysBackMax + 1 days. For example, 2 gives 3 days, which is
                // 259,200,000 ms before now.
                capTime = now - TimeUnit.DAYS.toMillis(daysBackMax + 1);
            }

            JSONArray array = new JSONArray();
            for (Parcelable parcelable : parcelables) {
                // Every parcelable is cast to StatusBarNotification. Any other type would throw
                // ClassCastException.
                StatusBarNotification notification = ((StatusBarNotification)parcelable);
                // The cutoff is inclusive: a notification posted exactly at capTime is kept.
                if (notification.getPostTime() >= capTime) {
                    JSONObject notif = new JSONObject();
                    notif.put("name", notification.getPackageName());
                    notif.put("time", notification.getPostTime());
                    notif.put("id", notification.getId());
                    array.put(notif);
                }
            }
            return array.toString();
        }
    }
}
