/*
 * Holds a notification-state task weakly, so a view tag can point at it without keeping it alive;
 * getTask returns null once the task is collected.
 */
package com.velnenor.getmore.client.ui.inbox;

import com.velnenor.getmore.client.ui.inbox.tasks.NotificationStateTask;

import java.lang.ref.WeakReference;

class AppInfoTaskRef {
    private final WeakReference<NotificationStateTask> taskRef;

    public AppInfoTaskRef(NotificationStateTask task) {
        taskRef = new WeakReference<>(task);
    }

    public NotificationStateTask getTask() {
        return this.taskRef.get();
    }
}
