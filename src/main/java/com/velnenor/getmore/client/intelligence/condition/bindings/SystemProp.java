package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.os.SystemProperties;
import android.webkit.JavascriptInterface;

/**
 * Retrieve system properties.
 */
public class SystemProp {
    /** The property key to this bridge implementation. */
    public static final String NAME = "_SystemProp";

    /**
     * Retrieves a system property and returns it as a boolean value, returns false if not set.
     *
     * @param name
     *            the name of the system property to retrieve
     * @return the property as a boolean value
     */
    @JavascriptInterface
    public boolean bool(String name) {
        // An unset or unparseable value gives false.
        return SystemProperties.getBoolean(name, false);
    }

    /**
     * Retrieves a system property and returns it as a string.
     *
     * @param name
     *            the name of the system property to retrieve
     * @return the property as a string
     */
    @JavascriptInterface
    public String string(String name) {
        // An unset property gives null. checkDefaultSound relies on TextUtils.isEmpty to treat
        // that as "unknown".
        return SystemProperties.get(name, null);
    }
}
