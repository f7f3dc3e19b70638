/*
 * Stand-in for a Google Play services class (Tag Manager), which is not rebuilt here: only the
 * members this app calls, doing nothing beyond what its callers need.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    /**
     * A mutable map of the alternating keys and values; values may be null.
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
