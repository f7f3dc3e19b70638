/*
 * Holds one input string that ActionSession sets before each script run and that scripts read
 * through get. set has no @JavascriptInterface, so scripts cannot call it.
 */
package com.velnenor.getmore.client.intelligence.action.bindings;

import android.webkit.JavascriptInterface;

public class Strings {
    public static final String NAME = "Strings";
    private String value;

    public Strings() {
    }

    @JavascriptInterface
    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }
}
