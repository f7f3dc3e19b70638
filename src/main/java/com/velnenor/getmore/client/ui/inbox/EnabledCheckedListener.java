/*
 * Reacts to the inbox on/off switch. It updates the activity's label to match the new state right
 * away, then hands that state to a NotificationsSwitchTask built on the application context.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.widget.CompoundButton;

import com.velnenor.getmore.client.ui.inbox.tasks.NotificationsSwitchTask;

class EnabledCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final InboxActivity activity;
    final String enabledText;
    final String disabledText;

    EnabledCheckedListener(InboxActivity a, String enabledText, String disabledText) {
        activity = a;
        this.enabledText = enabledText;
        this.disabledText = disabledText;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.mEnabledSwitchText.setText(isChecked ? enabledText : disabledText);
        // The task receives the application context rather than the activity itself.
        new NotificationsSwitchTask(activity.getApplicationContext()).execute(isChecked);
    }
}
