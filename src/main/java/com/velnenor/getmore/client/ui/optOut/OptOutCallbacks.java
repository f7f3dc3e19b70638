package com.velnenor.getmore.client.ui.optOut;

/**
 * An interface for opt out callbacks
 */
interface OptOutCallbacks {
    /**
     * Called when the opt out action has completed.
     */
    void onOptOutDone();

    /**
     * A convenience method for running a task in the background.
     *
     * @param runnable The runnable task.
     */
    void runInBackground(Runnable runnable);
}
