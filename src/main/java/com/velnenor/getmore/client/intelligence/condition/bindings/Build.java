/*
 * Passes device build fields straight through to condition scripts. Each value is fixed for the
 * life of the process, so repeated calls return the same result.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.webkit.JavascriptInterface;

/**
 * JavaScript condition bindings for the device build.
 */
public class Build {

    public static final String NAME = "_Build";

    @JavascriptInterface
    public int sdk() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String incremental() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    @JavascriptInterface
    public String model() {
        return android.os.Build.MODEL;
    }

    @JavascriptInterface
    public String device() {
        return android.os.Build.DEVICE;
    }

    @JavascriptInterface
    public String type() {
        // DebugConfig treats any value but "user" as a debug build.
        return android.os.Build.TYPE;
    }
}
