/*
 * Passes an automation suggestion from a script to a fixed suggestion activity. startActions turns
 * a comma-separated action list and an optional time string into intent extras, renumbering the
 * days. It returns whether the activity launched.
 */
package com.velnenor.getmore.client.intelligence.action.bindings;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArraySet;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.common.ActivityLauncher;
import com.velnenor.getset.info.SuggestActionComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class XperiaActions {
    public static final String NAME = "XperiaActions";

    private final Context context;

    public XperiaActions(Context context) {
        this.context = context;
    }

    // timeString has the form "start,stop;day,day,..."; each day is shifted up by one,
    // with values above 6 wrapping to 1.
    @JavascriptInterface
    public boolean startActions(String type, String actions, String timeString) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.velnenor.getset.ACTION_SUGGEST");
        intent.setComponent(SuggestActionComponent.suggestActivity);
        intent.putExtra("suggest_automation_type", type);

        // The split does not trim, so "a, b" yields "a" and " b".
        String[] actionArray = actions.split(",");
        ArrayList<String> actionList = new ArrayList<>(Arrays.asList(actionArray));
        intent.putExtra("suggest_action_types", actionList);

        // With a null timeString no time extras are added at all, not even has_time_suggestion.
        if (timeString != null) {
            intent.putExtra("has_time_suggestion", true);

            // timeString must contain ';' with at least two comma-separated values before it, and
            // the first two, trimmed, become start and stop.
            String startStopTime = timeString.substring(0, timeString.indexOf(";"));
            String[] startStopTimeArray = startStopTime.split(",");
            for (int i = 0; i < startStopTimeArray.length; i++) {
                startStopTimeArray[i] = startStopTimeArray[i].trim();
            }
            intent.putExtra("suggest_time_start", startStopTimeArray[0]);
            intent.putExtra("suggest_time_stop", startStopTimeArray[1]);

            String days = timeString.substring(timeString.indexOf(";") + 1);
            days = days.trim();
            if (!TextUtils.isEmpty(days)) {
                // One leading comma is dropped, so ";,1,2" parses the same as ";1,2".
                if (days.startsWith(",")) {
                    days = days.substring(1);
                }
                String[] daysArray = days.split(",");
                Set<Integer> translatedDays = new ArraySet<>();
                for (String day : daysArray) {
                    int dayNumber = Integer.parseInt(day.trim());
                    // Worked example: "08:00,17:00;0,3,7" gives days 1, 4 and 1.
                    if (dayNumber <= 6) {
                        dayNumber++;
                    } else {
                        dayNumber = 1;
                    }
                    // Because this is a Set, days that map to the same number appear once; in the
                    // example the result holds only 1 and 4.
                    translatedDays.add(dayNumber);
                }
                String result = TextUtils.join(",", translatedDays);
                intent.putExtra("suggest_time_days", result);
            }
        }
        return ActivityLauncher.launch(context, intent);
    }
}
