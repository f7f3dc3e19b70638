/*
 * Opens a market intent when the update card is tapped. It passes 1 to the lookup when the package
 * is outdated and 2 otherwise, then cancels notification id 1.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.content.Intent;
import android.view.View;

import com.velnenor.getmore.client.ui.NotificationHelper;
import com.velnenor.getmore.client.util.UpdateNotifier;

class UpdateClickListener implements View.OnClickListener {
    final InboxActivity activity;
    final boolean packageOutdated;

    /**
     * packageOutdated is isPackageOutdated from onUpdateChecked.
     */
    UpdateClickListener(InboxActivity a, boolean packageOutdated) {
        activity = a;
        this.packageOutdated = packageOutdated;
    }

    @Override
    public void onClick(View v) {
        Intent intent = UpdateNotifier.getMarketIntent(activity.getPackageManager(),
                packageOutdated ? 1 : 2);
        // If no intent comes back, nothing is started and the notification stays.
        if (intent != null) {
            activity.startActivity(intent);
            NotificationHelper.cancelNotification(activity.getApplicationContext(), 1);
        }
    }
}
