/*
 * Passes the fact and profile from LuvpManager to JavaScript as strings. Both come back null when
 * no manager was given.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.service.LuvpManager;

public class Luvp {

    public static final String NAME = "_Luvp";

    private LuvpManager service;

    public Luvp(LuvpManager service){
        this.service = service;
    }

    @JavascriptInterface
    public String getFact() {
        return service != null ? service.getFact().toString() : null;
    }

    @JavascriptInterface
    public String getProfile() {
        return service != null ? service.getProfile().toString() : null;
    }

    @JavascriptInterface
    public boolean isAvailable() {
        // True when either string is non-empty. With a null service both strings are null,
        // TextUtils.isEmpty treats null as empty, and the result is false.
        return !TextUtils.isEmpty(getProfile()) || !TextUtils.isEmpty(getFact());
    }
}
