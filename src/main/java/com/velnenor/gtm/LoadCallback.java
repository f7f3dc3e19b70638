package com.velnenor.gtm;

/**
 * It receives false when the holder is null or unsuccessful.
 */
public interface LoadCallback {
    /**
     * Callback for actions when data is loaded or not from ContainerManager
     * @param success whether the container was loaded successfully
     */
    public void onDone(boolean success);

}
