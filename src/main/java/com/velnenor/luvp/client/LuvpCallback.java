package com.velnenor.luvp.client;

/**
 * Interface for retrieving the result of an asynchronous call to get LUVP data.
 */
public interface LuvpCallback {
    /**
     * Called when LUVP data has been fetched, or if the fetch has failed.
     *
     * @param value The fetched data, or null if the fetch has failed.
     */
    void onResult(String value);
}
