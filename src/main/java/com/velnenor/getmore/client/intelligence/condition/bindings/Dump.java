/*
 * Asks the privileged provider about recently launched activities and recent tasks, and hands the
 * answers to JavaScript. Each method packs its arguments into a Bundle, names a privileged method
 * by string and reads the answer from the returned Bundle. recentTasks also turns each
 * RecentTaskInfo into a JSON object holding its base activity and the active times taken from
 * RecentTaskTimes.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.CurrentUser;
import com.velnenor.getmore.RecentTaskTimes;
import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.PrivilegedProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dump {

    public static final String NAME = "_Dump";

    private final Context context;

    public Dump(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public boolean recentActivityLaunched(String mainComponent, String secondaryComponent){
        Bundle args = new Bundle();
        args.putString("mainComponent", mainComponent);
        args.putString("secondaryComponent", secondaryComponent);
        Bundle result = PrivilegedProvider.callPrivileged(context, "Activity.isRecentActivityLaunched", args);
        // Bundle.getBoolean returns false when the answer lacks the "launched" key.
        return result.getBoolean("launched");
    }

    @JavascriptInterface
    @Deprecated
    public String recentTasks() throws ConditionException {
        Bundle args = new Bundle();
        // Requests up to 100 tasks for the user that CurrentUser reports, including tasks flagged
        // to be excluded from recents.
        args.putInt("maxNum",100);
        args.putInt("flags",ActivityManager.RECENT_WITH_EXCLUDED);
        args.putInt("userId",CurrentUser.getCurrentUserId());
        Bundle result = PrivilegedProvider.callPrivileged(context, "Activity.getRecentTasksForUser", args);
        Parcelable[] tasks = result.getParcelableArray("tasks");
        JSONArray recent = new JSONArray();
        // A missing "tasks" array yields "[]" rather than an error.
        if (tasks == null) {
            return recent.toString();
        }

        try {
            for (Parcelable p : tasks) {
                ActivityManager.RecentTaskInfo taskInfo = (ActivityManager.RecentTaskInfo) p;
                JSONObject taskJson = new JSONObject();
                // baseActivity is set only when the task has a base intent with an explicit
                // component. flattenToShortString gives the package/class form, shortening a class
                // inside the package to a leading dot.
                if (taskInfo.baseIntent != null && taskInfo.baseIntent.getComponent() != null) {
                    String flattened = taskInfo.baseIntent.getComponent().flattenToShortString();
                    taskJson.put("baseActivity", flattened);
                }

                RecentTaskTimes times = new RecentTaskTimes(taskInfo);
                taskJson.put("firstActiveTime", times.firstActiveTime);
                taskJson.put("lastActiveTime", times.lastActiveTime);

                recent.put(taskJson);
            }
        } catch (JSONException e) {
            throw new ConditionException(e.toString());
        }

        return recent.toString();
    }
}
