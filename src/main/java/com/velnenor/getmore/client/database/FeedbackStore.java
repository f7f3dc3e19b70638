/*
 * Saves and checks per-tip feedback as a UserStore entry of type "message" under key "feedback";
 * an absent or empty value counts as no feedback.
 */
package com.velnenor.getmore.client.database;

import android.text.TextUtils;

public class FeedbackStore {

    public static void saveFeedback(UserStore userStore, String tipId, String feedback) {
        userStore.putValue("message", tipId, "feedback", feedback);
    }

    public static boolean hasFeedback(UserStore userStore, String tipId) {
        String value = userStore.getValue("message", tipId, "feedback");
        return !TextUtils.isEmpty(value);
    }
}
