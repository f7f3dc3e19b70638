package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxViewHolder;

/**
 * A listener for the result of {@link NotificationStateTask}.
 */
public interface NotificationStateListener {
    /**
     * Called when the enabled state of the given notification has been checked.
     *
     * @param position            The position in the backing list of inbox cards.
     * @param holder              The {@link InboxViewHolder} for this state check. Could be
     *                            from another recycled view.
     * @param hasNotification     Whether an allowed controlling setting was found for this
     *                            position. This value being false signifies that
     *                            {@code notificationEnabled} should be ignored.
     * @param notificationEnabled Whether the notification at this position is enabled or not.
     *                            Ignored if {@code hasNotification} is {@code false}.
     */
    void onNotificationStateChecked(int position, InboxViewHolder holder, boolean hasNotification,
            boolean notificationEnabled);
}
