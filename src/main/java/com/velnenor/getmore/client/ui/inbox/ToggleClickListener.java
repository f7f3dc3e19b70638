/*
 * Makes a tap anywhere on the switch bar flip the switch, which then fires the switch's own
 * checked-change listener.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final InboxActivity activity;

    ToggleClickListener(InboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.mEnabledSwitch.toggle();
    }
}
