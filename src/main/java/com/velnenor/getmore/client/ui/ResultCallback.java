package com.velnenor.getmore.client.ui;

/**
 * Interface that gets the result of a query.
 */
interface ResultCallback {

    /**
     * Called on the main thread once the background query has finished.
     */
    void onResult(boolean result);
}
