package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * Interface for activities that use an asynchronous settings checker.
 */
public interface SettingsCheckerListener extends InboxHost {
    /**
     * Receives the result of an asynchronous settings check.
     *
     * @param isGetToKnowItVersionOne result of the first package version check.
     * @param areNotificationsEnabled True if notifications are enabled; otherwise false.
     * @param isGetToKnowItVersionTwo result of the second package version check.
     */
    public void onSettingsChecked(boolean isGetToKnowItVersionOne, boolean areNotificationsEnabled,
            boolean isGetToKnowItVersionTwo);
}
