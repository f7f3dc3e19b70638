package com.velnenor.getmore.client.ui.inbox;

import android.content.Intent;
import android.view.View;

import com.velnenor.getmore.client.ui.NotificationHelper;
import com.velnenor.getmore.client.util.UpdateNotifier;

class UpdateClickListener implements View.OnClickListener {
    final InboxActivity activity;
    final boolean checked;

    /**
     * checked holds shouldUpdate from onUpdateChecked, not a switch state.
     */
    UpdateClickListener(InboxActivity a, boolean checked) {
        activity = a;
        this.checked = checked;
    }

    @Override
    public void onClick(View v) {
        // true maps to 1 and false to 2. With no intent the click does nothing and the
        // notification stays.
        Intent intent = UpdateNotifier.getMarketIntent(activity.getPackageManager(),
                checked ? 1 : 2);
        if (intent != null) {
            activity.startActivity(intent);
            NotificationHelper.cancelNotification(activity.getApplicationContext(), 1);
        }
    }
}
