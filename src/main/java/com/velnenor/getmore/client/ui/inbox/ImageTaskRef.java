/*
 * Holds an image loading task weakly for use as a view tag; getTask returns null once the task is
 * collected.
 */
package com.velnenor.getmore.client.ui.inbox;

import com.velnenor.getmore.client.ui.inbox.tasks.ImageLoaderTask;

import java.lang.ref.WeakReference;

class ImageTaskRef {
    private final WeakReference<ImageLoaderTask> taskRef;

    public ImageTaskRef(ImageLoaderTask task) {
        taskRef = new WeakReference<>(task);
    }

    public ImageLoaderTask getTask() {
        return this.taskRef.get();
    }
}
