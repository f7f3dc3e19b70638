package com.velnenor.getmore.client.ui;

/**
 * A simple call back to notify components that a view has been drawn.
 */
public interface DrawCallback {

    /**
     * Called when a view is ready and the next visible step is to animate it
     * in.
     */
    void startFadeIn();

}
