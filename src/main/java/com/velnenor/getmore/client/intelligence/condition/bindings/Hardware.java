/*
 * Lets JavaScript ask whether the device has a key for a given key code, using
 * KeyCharacterMap.deviceHasKey.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.view.KeyCharacterMap;
import android.webkit.JavascriptInterface;

public class Hardware {

    public static final String NAME = "_Hardware";

    @JavascriptInterface
    public boolean hasKey(int keyCode) {
        return KeyCharacterMap.deviceHasKey(keyCode);
    }
}
