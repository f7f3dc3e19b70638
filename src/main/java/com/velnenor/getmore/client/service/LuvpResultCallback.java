package com.velnenor.getmore.client.service;

import com.velnenor.luvp.client.LuvpCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Closure to capture luvp service response
 */
class LuvpResultCallback implements LuvpCallback {
    private final CountDownLatch latch;

    /* volatile so that the waiting thread sees the value set by the callback */
    private volatile String value;

    /**
     * Creates a new callback.
     *
     * @param latch The latch to decrement once a result is received
     */
    LuvpResultCallback(CountDownLatch latch) {
        this.latch = latch;
    }

    /**
     * Returns the last received value from LuvpClient.
     */
    public String getValue() {
        // This is null until onResult has run, for example after a timeout.
        return value;
    }

    @Override
    public void onResult(String result) {
        // The value is written before the countdown, so a thread returning from await sees it. A
        // repeated call replaces the value, and the count stays at zero.
        value = result;
        latch.countDown();
    }
}
