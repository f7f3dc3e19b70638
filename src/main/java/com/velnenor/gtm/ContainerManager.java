/*
 * Keeps one process-wide manager that loads the tag container off the main thread and gates data
 * pushes on readiness. loadContainer records the context and callback under lock, then starts a
 * ContainerLoadTask thread with this manager. finishLoad passes the current holder to a new
 * ContainerResultHandler. setUp moves loadState to 2, and the other progress methods only log.
 * pushData checks containerReady under lock.
 */
package com.velnenor.gtm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;

import java.util.Map;

/**
 * Loads the Tag Manager container and pushes tracking data to it once it is ready. Loading runs
 * on its own thread; every step holds lock.
 */
public class ContainerManager {
    /**
     * Static, so it guards the state of every instance alike.
     */
    static final Object lock = new Object();

    private static ContainerManager instance;

    Context context;
    /** 0 before loadContainer, 1 while a load waits for setup, 2 once set up. */
    int loadState;
    DbHelper dbHelper;
    ContainerHolder containerHolder;
    LoadCallback callback;
    boolean containerReady;

    /**
     * Synchronized on the class, so threads racing on the first call get the same instance.
     */
    public static synchronized ContainerManager getInstance() {
        if (instance == null) {
            instance = new ContainerManager();
        }
        return instance;
    }

    /**
     * Starts loading the container on a background thread; callback.onDone reports the result.
     */
    public void loadContainer(Context context, String containerId, int defaultContainerResource,
            int timeoutSeconds, int refreshHours, LoadCallback callback) {
        // Fields are set before the thread starts, so the task sees this context and callback.
        synchronized (lock) {
            this.context = context.getApplicationContext();
            this.callback = callback;
            loadState = 1;
        }
        new Thread(new ContainerLoadTask(this), "loadContainer_thread").start();
    }

    /**
     * True when the system property read through the context has non-empty text. context must
     * already be set by loadContainer.
     */
    boolean isXperia() {
        return !TextUtils.isEmpty(
                SystemPropertyReader.getSystemProperty(context, "ro.velnenor.xperia.version"));
    }

    /**
     * Hands the container holder, null while none has been loaded, to the result handler.
     */
    void finishLoad() {
        new ContainerResultHandler(this).onContainerResult(containerHolder);
    }

    void setUp() {
        loadState = 2;
    }

    void initialize() {
        log("container initialized");
    }

    void startDownload() {
        log("container download started");
    }

    void notifyLoaded() {
        log("container loaded");
    }

    private static void log(String message) {
        if (DebugFlags.isEnabled()) {
            Log.d("GaGtmHelper", message);
        }
    }

    public void pushLayerName(String layerName) {
        // Sends a one-entry map through pushData, so it is subject to the same readiness gate.
        pushData(DataLayer.mapOf("gagtm-layerName", layerName));
    }

    public void pushTiming(String category, long interval, String name, String label) {
        // The interval is boxed into a Long inside the map.
        pushData(DataLayer.mapOf("event", "timing",
                "gagtm-timingCategory", category,
                "gagtm-timingInterval", interval,
                "gagtm-timingName", name,
                "gagtm-timingLabel", label));
    }

    /**
     * Data pushed before the container is ready is dropped.
     */
    public void pushData(Map data) {
        synchronized (lock) {
            // When ready, the data is logged; otherwise the call returns without keeping it.
            if (containerReady) {
                log("push " + data);
            }
        }
    }
}
